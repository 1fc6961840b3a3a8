// Stand-in for the WebRTC library's org.webrtc.CapturerObserver (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: how a capturer tells its source that it
// started or stopped. See README.md, "Stand-ins".
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
