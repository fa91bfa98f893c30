// Stand-in for the WebRTC media engine (native, can't run here): SurfaceTextureHelper owns no
// SurfaceTexture; it only hands out the texture id that texture frames name.
package org.webrtc;

public class SurfaceTextureHelper {
    private static int nextTextureId = 1;

    private final int oesTextureId;

    private SurfaceTextureHelper(int oesTextureId) {
        this.oesTextureId = oesTextureId;
    }

    public static synchronized SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(nextTextureId++);
    }

    public int getOesTextureId() {
        return oesTextureId;
    }

    public void dispose() {
    }
}
