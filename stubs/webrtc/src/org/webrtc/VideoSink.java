// Stand-in for the WebRTC library's org.webrtc.VideoSink (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: what a VideoTrack draws to. See README.md,
// "Stand-ins".
package org.webrtc;

public interface VideoSink {}
