// Stand-in for the WebRTC library's org.webrtc.SdpObserver (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric. See README.md, "Stand-ins".
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription desc);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
