// Stand-in for the WebRTC media engine (native, can't run here): EglBase holds no EGL state, its
// Context only ties renderers and capturers to the same "GL" owner.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
