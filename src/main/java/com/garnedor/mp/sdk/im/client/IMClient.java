package com.garnedor.mp.sdk.im.client;

/**
 * Entry point of the IM part of the SDK.
 */
public class IMClient {

    private static final ChatManager CHAT_MANAGER = new ChatManager();

    public static ChatManager chatManager() {
        return CHAT_MANAGER;
    }
}
