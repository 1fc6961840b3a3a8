// Stand-in for the WebRTC library's org.webrtc.VideoDecoderFactory (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric. See README.md, "Stand-ins".
package org.webrtc;

public interface VideoDecoderFactory {}
