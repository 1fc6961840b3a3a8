// Stand-in for the WebRTC library's org.webrtc.DefaultVideoDecoderFactory
// (io.getstream:stream-webrtc-android), whose codecs cannot load under Robolectric: nothing is
// decoded here. See README.md, "Stand-ins".
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
