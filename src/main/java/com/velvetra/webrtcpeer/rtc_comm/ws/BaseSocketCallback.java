/*
 * Default WebSocket event handlers that only write to the Android log. A caller subclasses it and
 * overrides the events it needs; any event left alone is just logged.
 */
package com.velvetra.webrtcpeer.rtc_comm.ws;

import android.util.Log;

import org.java_websocket.handshake.ServerHandshake;

/**
 * Events of a SocketService connection. They arrive on the socket's own thread.
 */
public class BaseSocketCallback {

    private static final String TAG = "BaseSocketCallback";

    public void onOpen(ServerHandshake handshake) {
        Log.d(TAG, "onOpen");
    }

    public void onMessage(String message) {
        Log.d(TAG, "onMessage: " + message);
    }

    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "onClose: " + code + " " + reason);
    }

    public void onError(Exception e) {
        Log.e(TAG, "onError: " + e);
    }
}
