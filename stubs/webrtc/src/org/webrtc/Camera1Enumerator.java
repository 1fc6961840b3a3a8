// Stand-in for the WebRTC library's org.webrtc.Camera1Enumerator (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: the cameras are the ones android.hardware.Camera
// reports, named as the library names them. See README.md, "Stand-ins".
package org.webrtc;

/**
 * Unlike the library, which passes captureToTexture and the events handler on to a Camera1Capturer
 * that delivers frames, this enumerator ignores both and hands out a capturer that never captures.
 */
@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {}

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[android.hardware.Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            android.hardware.Camera.CameraInfo info = info(i);
            String facing = info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
            names[i] = "Camera " + i + ", Facing " + facing + ", Orientation " + info.orientation;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        int i = index(deviceName);
        return i >= 0 && info(i).facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        int i = index(deviceName);
        return i >= 0 && info(i).facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName);
    }

    private static android.hardware.Camera.CameraInfo info(int index) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(index, info);
        return info;
    }

    private int index(String deviceName) {
        String[] names = getDeviceNames();
        for (int i = 0; i < names.length; i++) if (names[i].equals(deviceName)) return i;
        return -1;
    }
}
