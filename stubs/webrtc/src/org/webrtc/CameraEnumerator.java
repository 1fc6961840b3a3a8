// Stand-in for the WebRTC library's org.webrtc.CameraEnumerator (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric. See README.md, "Stand-ins".
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
