// Stand-in for the WebRTC library's org.webrtc.RtpSender (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: what adding a track to a peer connection
// returns. See README.md, "Stand-ins".
package org.webrtc;

public class RtpSender {
    RtpSender() {}
}
