// Stand-in for the WebRTC library's org.webrtc.SurfaceViewRenderer (io.getstream:stream-webrtc-android),
// whose native renderer cannot load under Robolectric: a plain SurfaceView on the shared EGL
// context; no frame is drawn, so scaling, mirroring and scaling hardware change nothing.
// See README.md, "Stand-ins".
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context eglContext;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (eglContext != null) throw new IllegalStateException("Already initialized");
        eglContext = sharedContext;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void setMirror(boolean mirror) {}

    public void release() {
        eglContext = null;
    }
}
