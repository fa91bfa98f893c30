package com.garnedor.mp.sdk.core.bean;

/**
 * Kind of conversation a message or call belongs to. The ordinal is sent to the business server,
 * so the order must not change.
 */
public enum ChatMode {
    CHAT,
    GROUPCHAT
}
