// Stand-in for the WebRTC library's org.webrtc.MediaStreamTrack (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: a track is its kind and its enabled flag.
// See README.md, "Stand-ins".
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String kind;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String kind) {
        this.kind = kind;
    }

    public String kind() {
        checkTrack();
        return kind;
    }

    public boolean enabled() {
        checkTrack();
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        checkTrack();
        enabled = enable;
        return true;
    }

    public void dispose() {
        checkTrack();
        disposed = true;
    }

    void checkTrack() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
