// Stand-in for the WebRTC media engine (native, can't run here): AudioSource (no microphone).
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
