package com.velvetra.webrtcpeer.rtc_peer;

/**
 * Which way media flows on one peer connection.
 */
public enum StreamMode {
    SEND_RECV,
    SEND_ONLY,
    RECV_ONLY
}
