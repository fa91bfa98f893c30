package com.velvetra.webrtcpeer.rtc_comm.ws;

import android.app.Application;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * SocketService over a Java-WebSocket client. Connecting again closes the previous connection
 * first, so the service keeps one connection; a connection closed or replaced here reports nothing
 * more, so its late events can't reach the next call.
 */
public class DefaultSocketService implements SocketService {

    private final Application application;
    // Volatile so that isCurrent, called under the connection's lock, needs no lock of its own.
    private volatile WebSocketClient client;

    public DefaultSocketService(Application application) {
        this.application = application;
    }

    @Override
    public synchronized void connect(String url, final BaseSocketCallback callback) {
        close();
        client = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                if (isCurrent(this)) {
                    callback.onOpen(handshake);
                }
            }

            @Override
            public void onMessage(String message) {
                if (isCurrent(this)) {
                    callback.onMessage(message);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (isCurrent(this)) {
                    callback.onClose(code, reason, remote);
                }
            }

            @Override
            public void onError(Exception e) {
                if (isCurrent(this)) {
                    callback.onError(e);
                }
            }
        };
        client.connect();
    }

    private boolean isCurrent(WebSocketClient webSocketClient) {
        return client == webSocketClient;
    }

    @Override
    public synchronized void sendMessage(String message) {
        if (isConnected()) {
            client.send(message);
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return client != null && client.isOpen();
    }

    @Override
    public synchronized void close() {
        if (client != null) {
            // A connection already closing needs no close: its close callback may still be running
            // (the group call waits for the network there) and holds the connection's lock.
            if (!client.isClosing() && !client.isClosed()) {
                client.close();
            }
            client = null;
        }
    }
}
