// Stand-in for the WebRTC media engine (native, can't run here): PeerConnectionFactory. It makes
// the stand-in peer connections, streams, tracks and sources; like the real one it must be
// initialised with the application context first.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static Context applicationContext;

    public static void initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
        applicationContext = context.getApplicationContext();
    }

    public PeerConnectionFactory() {
        if (applicationContext == null) {
            throw new IllegalStateException("PeerConnectionFactory.initializeAndroidGlobals was not called");
        }
    }

    // No hardware codecs here: nothing to set up.
    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public void dispose() {
    }
}
