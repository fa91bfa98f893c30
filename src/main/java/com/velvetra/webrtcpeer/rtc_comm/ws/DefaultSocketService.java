package com.velvetra.webrtcpeer.rtc_comm.ws;

import android.app.Application;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * SocketService over a Java-WebSocket client. Connecting again closes the previous connection
 * first, so the service keeps one connection.
 */
public class DefaultSocketService implements SocketService {

    private final Application application;
    private WebSocketClient client;

    public DefaultSocketService(Application application) {
        this.application = application;
    }

    @Override
    public synchronized void connect(String url, final BaseSocketCallback callback) {
        close();
        client = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                callback.onOpen(handshake);
            }

            @Override
            public void onMessage(String message) {
                callback.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                callback.onClose(code, reason, remote);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        };
        client.connect();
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
            client.close();
            client = null;
        }
    }
}
