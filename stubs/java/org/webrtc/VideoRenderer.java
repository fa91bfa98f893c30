// Stand-in for the WebRTC media engine (native, can't run here): VideoRenderer of the
// I420Frame era. Frames carry either plain YUV planes or a texture id; none holds native memory.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;
        public final boolean yuvFrame;
        public float[] samplingMatrix;
        public int textureId;
        public int rotationDegree;

        /**
         * Unlike the library, this constructor neither rejects a rotation that is not a multiple
         * of 90 nor sets a vertical-flip sampling matrix, so samplingMatrix stays null for YUV
         * frames.
         */
        public I420Frame(int width, int height, int rotationDegree, int[] yuvStrides,
                         ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
            this.yuvFrame = true;
        }

        public I420Frame(int width, int height, int rotationDegree, int textureId,
                         float[] samplingMatrix) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = null;
            this.yuvPlanes = null;
            this.textureId = textureId;
            this.samplingMatrix = samplingMatrix;
            this.yuvFrame = false;
        }

        // A black I420 frame of the given size.
        static I420Frame black(int width, int height, int rotationDegree) {
            int chromaWidth = (width + 1) / 2;
            int chromaSize = chromaWidth * ((height + 1) / 2);
            ByteBuffer u = ByteBuffer.allocate(chromaSize);
            ByteBuffer v = ByteBuffer.allocate(chromaSize);
            for (int i = 0; i < chromaSize; i++) {
                u.put(i, (byte) 128);
                v.put(i, (byte) 128);
            }
            return new I420Frame(width, height, rotationDegree,
                    new int[]{width, chromaWidth, chromaWidth},
                    new ByteBuffer[]{ByteBuffer.allocate(width * height), u, v});
        }

        @Override
        public String toString() {
            return width + "x" + height + ":" + rotationDegree + (yuvFrame ? " yuv" : " texture " + textureId);
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    // Nothing native to free here.
    public static void renderFrameDone(I420Frame frame) {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
