// Stand-in for the WebRTC library's org.webrtc.SurfaceTextureHelper (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: the texture a camera would draw into; the
// camera is a device, so nothing is drawn. See README.md, "Stand-ins".
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
