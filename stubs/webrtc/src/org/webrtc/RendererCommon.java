// Stand-in for the WebRTC library's org.webrtc.RendererCommon (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric. See README.md, "Stand-ins".
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** A renderer's events; the app passes none. */
    public interface RendererEvents {}
}
