package com.velvetra.demo.rtc_peer.kurento.models;

/**
 * An ICE candidate as the server sends it.
 */
public class CandidateModel {
    private String candidate;
    private String sdpMid;
    private int sdpMLineIndex;

    public String getSdp() {
        return candidate;
    }

    public String getSdpMid() {
        return sdpMid;
    }

    public int getSdpMLineIndex() {
        return sdpMLineIndex;
    }
}
