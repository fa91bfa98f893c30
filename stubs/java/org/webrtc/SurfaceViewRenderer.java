// Stand-in for the WebRTC media engine (native, can't run here): SurfaceViewRenderer draws
// nothing; it counts the frames it is given and keeps the last one, so a test can see that video
// arrived. Like the real one it drops frames while not initialised or after release().
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private EglBase.Context sharedContext;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean hardwareScaler;
    private int frameCount;
    private VideoRenderer.I420Frame lastFrame;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The library's renderer throws IllegalStateException on a second init without release(); this
     * stub accepts it and restarts the frame count and last frame.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.sharedContext = sharedContext;
        this.rendererEvents = rendererEvents;
        frameCount = 0;
        lastFrame = null;
    }

    public synchronized void release() {
        sharedContext = null;
        rendererEvents = null;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    /**
     * Only stores the flag; the library's version checks that it runs on the main thread and
     * resizes the surface, neither of which happens here.
     */
    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
        if (sharedContext == null) {
            Logging.d("SurfaceViewRenderer", "Dropping frame - Not initialized or already released.");
            VideoRenderer.renderFrameDone(frame);
            return;
        }
        VideoRenderer.I420Frame previous = lastFrame;
        frameCount++;
        lastFrame = frame;
        if (rendererEvents != null) {
            if (previous == null) {
                rendererEvents.onFirstFrameRendered();
            }
            if (previous == null || previous.width != frame.width || previous.height != frame.height
                    || previous.rotationDegree != frame.rotationDegree) {
                rendererEvents.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
            }
        }
        VideoRenderer.renderFrameDone(frame);
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }

    public synchronized VideoRenderer.I420Frame getLastFrame() {
        return lastFrame;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    public boolean isMirror() {
        return mirror;
    }

    public boolean isHardwareScalerEnabled() {
        return hardwareScaler;
    }
}
