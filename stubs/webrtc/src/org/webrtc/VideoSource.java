// Stand-in for the WebRTC library's org.webrtc.VideoSource (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: it knows whether its capturer runs. See
// README.md, "Stand-ins".
package org.webrtc;

public class VideoSource {
    private boolean capturing;
    private boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }
    };

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
        disposed = true;
        capturing = false;
    }
}
