// Stand-in for the WebRTC library's org.webrtc.EglBase (io.getstream:stream-webrtc-android), whose
// native part cannot load under Robolectric: no EGL display, only the shared context handle that
// renderers, capture and codecs are given. See README.md, "Stand-ins".
package org.webrtc;

public interface EglBase {
    /** The handle of an EGL context that several renderers share. */
    interface Context {}

    static EglBase create() {
        return new EglBase() {
            private final Context context = new Context() {};
            private boolean released;

            @Override
            public Context getEglBaseContext() {
                if (released) throw new IllegalStateException("EglBase released");
                return context;
            }

            @Override
            public void release() {
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
