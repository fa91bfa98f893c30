// Stand-in for the WebRTC media engine (native, can't run here): VideoSource. It keeps the
// latest frame, as a running camera or decoder always has a current picture, and passes each new
// frame to its tracks.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoSource {
    private final List<VideoTrack> tracks = new ArrayList<>();
    private VideoRenderer.I420Frame currentFrame;

    private final VideoCapturer.CapturerObserver capturerObserver = new VideoCapturer.CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
            setFrame(null);
        }

        @Override
        public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {
            // NV21 is a Y plane followed by interleaved V and U; the frame gets three I420 planes.
            int ySize = width * height;
            int chromaWidth = width / 2;
            int chromaSize = chromaWidth * (height / 2);
            ByteBuffer u = ByteBuffer.allocate(chromaSize);
            ByteBuffer v = ByteBuffer.allocate(chromaSize);
            for (int i = 0; i < chromaSize; i++) {
                v.put(i, data[ySize + 2 * i]);
                u.put(i, data[ySize + 2 * i + 1]);
            }
            setFrame(new VideoRenderer.I420Frame(width, height, rotation,
                    new int[]{width, chromaWidth, chromaWidth},
                    new ByteBuffer[]{ByteBuffer.wrap(data, 0, ySize).slice(), u, v}));
        }

        @Override
        public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix,
                                           int rotation, long timestamp) {
            setFrame(new VideoRenderer.I420Frame(width, height, rotation, oesTextureId, transformMatrix));
        }
    };

    VideoSource() {
    }

    public VideoCapturer.CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    void setFrame(VideoRenderer.I420Frame frame) {
        List<VideoTrack> targets;
        synchronized (this) {
            currentFrame = frame;
            targets = new ArrayList<>(tracks);
        }
        if (frame != null) {
            for (VideoTrack track : targets) {
                track.deliver(frame);
            }
        }
    }

    synchronized VideoRenderer.I420Frame currentFrame() {
        return currentFrame;
    }

    synchronized void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    synchronized void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    public synchronized void dispose() {
        tracks.clear();
        currentFrame = null;
    }
}
