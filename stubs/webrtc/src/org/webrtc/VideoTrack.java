// Stand-in for the WebRTC library's org.webrtc.VideoTrack (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: it keeps the sinks (renderers) it would draw
// to; no frames are decoded here. See README.md, "Stand-ins".
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack() {
        super(VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        checkTrack();
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        checkTrack();
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
