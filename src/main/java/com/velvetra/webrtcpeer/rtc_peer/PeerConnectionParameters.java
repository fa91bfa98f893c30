/*
 * Immutable set of media settings handed to peer-connection setup. Each public final field is
 * copied from the constructor without checks, so a null codec or a zero size passes through as
 * given.
 */
package com.velvetra.webrtcpeer.rtc_peer;

/**
 * Media settings of a call. Bitrates are in kbps; 0 leaves a bitrate to the engine.
 */
public class PeerConnectionParameters {
    public final boolean videoCallEnabled;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoMaxBitrate;
    public final int videoMinBitrate;
    public final int videoStartBitrate;
    public final String videoCodec;
    public final int audioStartBitrate;
    public final String audioCodec;

    /**
     * The three video bitrates are plain ints in the order max, min, start, so swapping two of
     * them still compiles and goes unnoticed.
     */
    public PeerConnectionParameters(boolean videoCallEnabled, int videoWidth, int videoHeight,
                                    int videoFps, int videoMaxBitrate, int videoMinBitrate,
                                    int videoStartBitrate, String videoCodec,
                                    int audioStartBitrate, String audioCodec) {
        this.videoCallEnabled = videoCallEnabled;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoMaxBitrate = videoMaxBitrate;
        this.videoMinBitrate = videoMinBitrate;
        this.videoStartBitrate = videoStartBitrate;
        this.videoCodec = videoCodec;
        this.audioStartBitrate = audioStartBitrate;
        this.audioCodec = audioCodec;
    }
}
