// Stand-in for the WebRTC library's org.webrtc.MediaStream (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: only named by PeerConnection.Observer.onAddTrack.
// See README.md, "Stand-ins".
package org.webrtc;

public class MediaStream {
    MediaStream() {}
}
