package com.garnedor.mp.sdk.im.bean;

/**
 * Common type of the IM messages the SDK sends and reports back.
 */
public interface IMsgBean {
}
