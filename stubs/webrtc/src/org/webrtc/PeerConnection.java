// Stand-in for the WebRTC library's org.webrtc.PeerConnection (io.getstream:stream-webrtc-android),
// whose native media engine cannot load under Robolectric. It plays the signalling side of a peer
// connection: it writes offers and answers (SDP with ICE credentials and one m-section per medium)
// for the tracks it was given, keeps the offer/answer state, gathers one host candidate once its
// local description is set, fires onAddTrack for each medium the remote side sends, and reports
// the connection once the descriptions are exchanged and a candidate of the remote side (with that
// side's ICE ufrag) has arrived. No media flows. Callbacks come on its own signalling thread, as in
// the library. See README.md, "Stand-ins".
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    /**
     * The library's Observer also declares callbacks for ICE gathering and receiving changes,
     * removed candidates, added and removed streams, data channels and renegotiation; this one
     * keeps five, and the end of gathering is never reported.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceCandidate(IceCandidate candidate);

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return builder(Collections.singletonList(uri));
        }

        public static Builder builder(List<String> urls) {
            if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] KINDS = {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND};

    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "stand-in-signaling");
        t.setDaemon(true);
        return t;
    });
    private final List<MediaStreamTrack> localTracks = new CopyOnWriteArrayList<>();
    private final String ufrag = random(4);
    private final String pwd = random(22);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private volatile boolean closed;

    // touched on the signalling thread only
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<String> remoteKinds = new ArrayList<>();
    private int version;
    private boolean gathered;
    private int remoteCandidates;
    private boolean connected;

    /**
     * The configuration is ignored: ICE servers and transport and bundle policies change nothing,
     * so unlike the library no server-reflexive or relay candidate is ever produced.
     */
    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
    }

    /**
     * The stream ids are ignored, and each call returns a new sender that holds no track.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        return new RtpSender();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            List<String> kinds = new ArrayList<>();
            for (String kind : KINDS) {
                String receive = constraints.get(kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
                if (hasLocal(kind) || "true".equals(receive)) kinds.add(kind);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(kinds, "actpass")));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(mediaKinds(remoteDescription.description), "active")));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            SignalingState next = next(sdp.type, true);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            setSignalingState(next);
            sdpObserver.onSetSuccess();
            // Unlike the library, which gathers candidates as configured and then signals the end
            // of gathering, this sends one loopback host candidate with a random port, on the
            // first local description only.
            if (!gathered) {
                gathered = true;
                int port = 49152 + RANDOM.nextInt(16384);
                observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag));
            }
            maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String text = sdp.description;
            if (text == null || !text.startsWith("v=0") || mediaKinds(text).isEmpty() || attribute(text, "ice-ufrag") == null) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: SessionDescription is invalid.");
                return;
            }
            SignalingState next = next(sdp.type, false);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = sdp;
            setSignalingState(next);
            sdpObserver.onSetSuccess();
            for (String section : text.split("\r?\nm=")) {
                if (!section.startsWith("audio") && !section.startsWith("video")) continue;
                String kind = section.substring(0, 5);
                boolean sends = !section.contains("a=recvonly") && !section.contains("a=inactive");
                if (!sends || remoteKinds.contains(kind)) continue;
                remoteKinds.add(kind);
                MediaStreamTrack track = kind.equals("video") ? new VideoTrack() : new AudioTrack();
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {new MediaStream()});
            }
            maybeConnect();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed) return false;
        post(() -> {
            if (remoteDescription == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) return;
            String remoteUfrag = attribute(remoteDescription.description, "ice-ufrag");
            // a candidate that names another ufrag belongs to another session
            if (candidate.sdp.contains(" ufrag ") && !candidate.sdp.contains(" ufrag " + remoteUfrag)) return;
            remoteCandidates++;
            maybeConnect();
        });
        return true;
    }

    public void close() {
        closed = true;
    }

    public void dispose() {
        closed = true;
        signaling.shutdown();
    }

    private void maybeConnect() {
        if (connected || closed || signalingState != SignalingState.STABLE || localDescription == null
            || remoteDescription == null || !gathered || remoteCandidates == 0) return;
        connected = true;
        // No connectivity check runs: CHECKING and CONNECTED come back to back, COMPLETED never
        // comes, and the peer connection state jumps to CONNECTED without the CONNECTING the
        // library reports first.
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /** The signalling state after applying an offer or answer, or null when it may not be applied now. */
    private SignalingState next(SessionDescription.Type type, boolean local) {
        switch (type) {
            case OFFER:
                if (signalingState != SignalingState.STABLE) return null;
                return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            case ANSWER:
            // Here a provisional answer ends negotiation like a final one; under JSEP, as in the
            // library, it leaves the state at HAVE_LOCAL_PRANSWER or HAVE_REMOTE_PRANSWER instead.
            case PRANSWER:
                SignalingState wanted = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
                return signalingState == wanted ? SignalingState.STABLE : null;
            default:
                return null;
        }
    }

    private void setSignalingState(SignalingState state) {
        if (state == signalingState) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private String sdp(List<String> kinds, String setup) {
        StringBuilder s = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int i = 0; i < kinds.size(); i++) s.append(' ').append(i);
        s.append("\r\n");
        for (int i = 0; i < kinds.size(); i++) {
            boolean video = kinds.get(i).equals("video");
            s.append("m=").append(kinds.get(i)).append(video ? " 9 UDP/TLS/RTP/SAVPF 96" : " 9 UDP/TLS/RTP/SAVPF 111").append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                .append("a=ice-pwd:").append(pwd).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=mid:").append(i).append("\r\n")
                .append(hasLocal(kinds.get(i)) ? "a=sendrecv" : "a=recvonly").append("\r\n")
                .append("a=rtcp-mux\r\n")
                .append(video ? "a=rtpmap:96 VP8/90000" : "a=rtpmap:111 opus/48000/2").append("\r\n");
        }
        return s.toString();
    }

    private boolean hasLocal(String kind) {
        for (MediaStreamTrack t : localTracks) if (t.kind().equals(kind)) return true;
        return false;
    }

    private static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=") && line.indexOf(' ') > 2) kinds.add(line.substring(2, line.indexOf(' ')));
        }
        return kinds;
    }

    private static String attribute(String sdp, String name) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=" + name + ":")) return line.substring(name.length() + 3).trim();
        }
        return null;
    }

    private static String random(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return s.toString();
    }

    private void post(Runnable task) {
        if (closed) return;
        try {
            signaling.execute(task);
        } catch (RejectedExecutionException ignored) {
            // disposed
        }
    }
}
