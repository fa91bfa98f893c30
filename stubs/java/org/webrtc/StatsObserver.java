// Stand-in for the WebRTC media engine (native, can't run here): StatsObserver.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
