// Stand-in for the WebRTC library's org.webrtc.DefaultVideoEncoderFactory
// (io.getstream:stream-webrtc-android), whose codecs cannot load under Robolectric: nothing is
// encoded here. See README.md, "Stand-ins".
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
