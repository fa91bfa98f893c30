// Stand-in for the WebRTC media engine (native, can't run here): the camera capturer behind
// Camera1Enumerator. startCapture "opens" the camera and hands one frame of the asked size to the
// observer at once (a texture frame when capturing to texture, else an NV21 buffer).
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer {
    private final String cameraName;
    private final CameraEventsHandler eventsHandler;
    private final boolean captureToTexture;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private boolean capturing;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.captureToTexture = captureToTexture;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(cameraName);
        }
        capturing = true;
        capturerObserver.onCapturerStarted(true);
        // Front cameras on phones are mounted at 270 degrees, back cameras at 90.
        int rotation = "front".equals(cameraName) ? 270 : 90;
        long timestamp = System.nanoTime();
        if (captureToTexture) {
            capturerObserver.onTextureFrameCaptured(width, height, surfaceTextureHelper.getOesTextureId(),
                    new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, rotation, timestamp);
        } else {
            // A black NV21 picture: Y at 0, chroma at 128.
            byte[] data = new byte[width * height * 3 / 2];
            Arrays.fill(data, width * height, data.length, (byte) 128);
            capturerObserver.onByteBufferFrameCaptured(data, width, height, rotation, timestamp);
        }
        if (eventsHandler != null) {
            eventsHandler.onFirstFrameAvailable();
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (!capturing) {
            return;
        }
        capturing = false;
        capturerObserver.onCapturerStopped();
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void dispose() {
        capturerObserver = null;
        surfaceTextureHelper = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
