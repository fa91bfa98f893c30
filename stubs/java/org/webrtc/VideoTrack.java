// Stand-in for the WebRTC media engine (native, can't run here): VideoTrack. A renderer added to
// an enabled track gets the source's current frame at once and every new one after it.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        source.addTrack(this);
    }

    @Override
    public String kind() {
        return VIDEO_TRACK_KIND;
    }

    public void addRenderer(VideoRenderer renderer) {
        synchronized (this) {
            renderers.add(renderer);
        }
        VideoRenderer.I420Frame frame = source.currentFrame();
        if (frame != null && enabled()) {
            renderer.callbacks.renderFrame(frame);
        }
    }

    public synchronized void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    @Override
    public boolean setEnabled(boolean enable) {
        boolean wasEnabled = enabled();
        super.setEnabled(enable);
        VideoRenderer.I420Frame frame = source.currentFrame();
        if (enable && !wasEnabled && frame != null) {
            deliver(frame);
        }
        // Always true here, whatever the native track would report.
        return true;
    }

    void deliver(VideoRenderer.I420Frame frame) {
        if (!enabled()) {
            return;
        }
        List<VideoRenderer> targets;
        synchronized (this) {
            targets = new ArrayList<>(renderers);
        }
        for (VideoRenderer renderer : targets) {
            renderer.callbacks.renderFrame(frame);
        }
    }

    /**
     * Unlike the library, the renderers are only dropped from the list, not disposed.
     */
    @Override
    public void dispose() {
        synchronized (this) {
            renderers.clear();
        }
        source.removeTrack(this);
    }
}
