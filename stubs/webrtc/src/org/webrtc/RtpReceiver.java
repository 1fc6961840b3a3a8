// Stand-in for the WebRTC library's org.webrtc.RtpReceiver (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: the remote track a peer connection receives.
// See README.md, "Stand-ins".
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
