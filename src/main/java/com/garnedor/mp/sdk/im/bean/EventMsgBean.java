package com.garnedor.mp.sdk.im.bean;

/**
 * Presence-like events of a user.
 */
public class EventMsgBean implements IMsgBean {

    // The ordinal is sent to the business server (VIDEO_ING as "2"), so the order must not change.
    public enum EventType {
        ONLINE,
        OFFLINE,
        VIDEO_ING
    }
}
