package com.velvetra.webrtcpeer.rtc_peer.config;

import com.velvetra.webrtcpeer.rtc_peer.PeerConnectionParameters;

/**
 * Default media settings: video on at 1280x720 and 30 fps, VP8 and OPUS, Camera1 capturing to a
 * texture. The bitrates (kbps) are 0, i.e. left to the engine, until the caller sets them; a
 * voice-only call sets videoCallEnabled to false.
 */
public class DefaultConfig {
    public int maxVideoBitRate = 0;
    public int minVideoBitRate = 0;
    public int startVideoBitRate = 0;
    public boolean videoCallEnabled = true;

    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int videoFps = 30;
    private String videoCodec = "VP8";
    private int audioStartBitrate = 32;
    private String audioCodec = "OPUS";
    private boolean useCamera2 = false;
    private boolean captureToTexture = true;

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public PeerConnectionParameters createPeerConnectionParams() {
        return new PeerConnectionParameters(videoCallEnabled, videoWidth, videoHeight, videoFps,
                maxVideoBitRate, minVideoBitRate, startVideoBitRate, videoCodec,
                audioStartBitrate, audioCodec);
    }

    public boolean isUseCamera2() {
        return useCamera2;
    }

    public boolean isCaptureToTexture() {
        return captureToTexture;
    }
}
