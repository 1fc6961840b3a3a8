// Stand-in for the WebRTC library's org.webrtc.AudioSource (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: the microphone is a device, so nothing is
// recorded. See README.md, "Stand-ins".
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    AudioSource() {}

    public void dispose() {
        if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
        disposed = true;
    }
}
