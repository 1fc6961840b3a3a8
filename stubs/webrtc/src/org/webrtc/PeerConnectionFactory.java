// Stand-in for the WebRTC library's org.webrtc.PeerConnectionFactory (io.getstream:stream-webrtc-android),
// whose native part cannot load under Robolectric: it makes the stand-in peer connections, tracks
// and sources. See README.md, "Stand-ins".
package org.webrtc;

/**
 * Unlike the library, initialize loads no native code and ignores its options, the builder drops
 * the codec factories it is given, and sources and tracks ignore their constraints, ids and
 * sources, so each track is only its kind and enabled flag.
 */
public class PeerConnectionFactory {
    private static volatile boolean initialized;
    private boolean disposed;

    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(android.content.Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            Builder() {}

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        Builder() {}

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {}

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkFactory();
        return new PeerConnection(rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkFactory();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkFactory();
        return new AudioTrack();
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkFactory();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkFactory();
        return new VideoTrack();
    }

    public void dispose() {
        checkFactory();
        disposed = true;
    }

    private void checkFactory() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
}
