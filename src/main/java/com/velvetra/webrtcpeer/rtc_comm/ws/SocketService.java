package com.velvetra.webrtcpeer.rtc_comm.ws;

/**
 * A signalling channel: one WebSocket connection at a time.
 */
public interface SocketService {

    void connect(String url, BaseSocketCallback callback);

    void sendMessage(String message);

    boolean isConnected();

    void close();
}
