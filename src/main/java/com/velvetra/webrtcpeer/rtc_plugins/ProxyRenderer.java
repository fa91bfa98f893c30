package com.velvetra.webrtcpeer.rtc_plugins;

import org.webrtc.Logging;
import org.webrtc.VideoRenderer;

/**
 * Passes frames on to a target renderer that can be swapped or cleared at any time. Without a
 * target the frame is dropped.
 */
public class ProxyRenderer implements VideoRenderer.Callbacks {
    private static final String TAG = ProxyRenderer.class.getSimpleName();

    private VideoRenderer.Callbacks target;

    @Override
    public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
        if (target == null) {
            Logging.d(TAG, "Dropping frame in proxy because target is null.");
            VideoRenderer.renderFrameDone(frame);
            return;
        }
        target.renderFrame(frame);
    }

    public synchronized void setTarget(VideoRenderer.Callbacks target) {
        this.target = target;
    }
}
