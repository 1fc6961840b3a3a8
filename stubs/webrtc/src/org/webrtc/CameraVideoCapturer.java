// Stand-in for the WebRTC library's org.webrtc.CameraVideoCapturer (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric. See README.md, "Stand-ins".
package org.webrtc;

public interface CameraVideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Camera events; the app passes none. */
    interface CameraEventsHandler {}

    void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
