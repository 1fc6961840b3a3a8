/*
 * Runs a full-mesh call: one local capture pipeline whose audio and video tracks are added to a
 * separate PeerConnection per remote user, with offers, answers and ICE candidates handed out
 * through a Listener for the caller to signal. Public calls post work onto one single-thread
 * executor, and the first call that needs media builds the factory and local tracks before any
 * peer slot gets its PeerConnection. Candidates that arrive before a remote description are
 * buffered in the peer slot and flushed once that description is set. A renderer may be attached
 * before or after its video track exists, and whichever comes second connects the sink. dispose
 * tears everything down once and blocks its caller for up to two seconds.
 */
package com.evvofen.lovekaifa.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Full-mesh WebRTC：本地 1 条摄像头 track，每远端 peer 1 条 PeerConnection。
 */
class WebRtcMeshEngine(
    context: Context,
    private val iceServers: List<PeerConnection.IceServer>,
    private val isVideo: Boolean,
    private val listener: Listener
) {

    /**
     * No-op base for SDP callbacks, so the offer, answer and remote-description observers override
     * only the outcomes they handle.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetFailure(error: String?) = Unit
    }

    /**
     * Callbacks arrive on the executor thread or on WebRTC's own observer threads, never on the
     * main thread, so implementations must hop threads themselves before touching UI.
     */
    interface Listener {
        fun onLocalReady()
        fun onLocalSdp(peerUserId: String, type: String, sdp: String)
        fun onIceCandidate(peerUserId: String, candidate: IceCandidate)
        fun onRemoteVideoTrack(peerUserId: String)
        /**
         * Can fire more than once for one peer, because both the ICE-state and the
         * connection-state observers report CONNECTED.
         */
        fun onPeerConnected(peerUserId: String)
        fun onPeerFailed(peerUserId: String)
        fun onError(message: String)
    }

    /**
     * Per-peer state keyed by trimmed user id. A slot can exist without a PeerConnection when
     * addIceCandidate or attachRemoteRenderer arrive first. pendingIce holds candidates until
     * remoteDescSet turns true, answerAfterOffer records whether the last remote offer should be
     * answered, and offering stops a second offer from starting while one is in flight.
     */
    private data class PeerSlot(
        val peerUserId: String,
        var pc: PeerConnection? = null,
        var remoteVideoTrack: VideoTrack? = null,
        var remoteRenderer: SurfaceViewRenderer? = null,
        val pendingIce: MutableList<IceCandidate> = mutableListOf(),
        var remoteDescSet: Boolean = false,
        var answerAfterOffer: Boolean = false,
        var offering: Boolean = false
    )

    /**
     * Camera and factory setup use the application context, so the engine does not keep the
     * caller's Context alive.
     */
    private val appCtx = context.applicationContext
    /**
     * One EGL context is shared by the codec factories, the capture SurfaceTextureHelper and the
     * renderers; dispose releases it last.
     */
    private val eglBase: EglBase = EglBase.create()
    /**
     * A single thread serialises every public call, so the non-volatile fields below are written
     * in one order. WebRTC observer callbacks run on the library's own threads and hand their
     * state changes to it. Once dispose has shut it down, later work is discarded.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
    /**
     * Used only to reapply local mirroring on the main thread after a camera switch completes.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once by dispose. startLocalOnly, ensurePeer and setRemoteDescription check it inside
     * their tasks; other calls rely on the shut-down executor discarding their work.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Becomes true only after both the factory and local media are built, so a failed start is
     * retried by the next call that needs media.
     */
    private val localReady = AtomicBoolean(false)

    private val peers = ConcurrentHashMap<String, PeerSlot>()

    /**
     * Null until ensureFactory runs, and null again after dispose; startLocalMedia and createPcFor
     * return quietly while it is null.
     */
    private var factory: PeerConnectionFactory? = null
    private var localAudioSource: AudioSource? = null
    private var localVideoSource: VideoSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var cameraEnumerator: CameraEnumerator? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var localRenderer: SurfaceViewRenderer? = null
    /**
     * Drives local preview mirroring; set from the chosen camera's facing in createCapturer and
     * from the switch callback.
     */
    @Volatile
    private var usingFrontCamera = true
    /** Volatile for the same reason: the camera-switch callback writes it. */
    @Volatile
    private var currentCameraName: String? = null

    /**
     * Exposes the shared EGL context so callers can initialise SurfaceViewRenderers against the
     * same context that capture and decoding use.
     */
    fun eglBaseContext(): EglBase.Context = eglBase.eglBaseContext

    /** 仅采集本地媒体，不创建任何远端 PC */
    fun startLocalOnly() {
        executor.execute {
            if (closed.get()) return@execute
            try {
                ensureFactory()
                startLocalMedia()
                // Flag is set only after both steps succeed. On retry, ensureFactory returns early
                // when a factory exists and startLocalMedia returns early once the audio track
                // exists, so a partial earlier start is not rebuilt.
                localReady.set(true)
                Log.i(TAG, "local ready video=$isVideo ice=${iceServers.size}")
                listener.onLocalReady()
            } catch (e: Exception) {
                Log.e(TAG, "startLocal failed: ${e.message}", e)
                listener.onError(e.message ?: "WebRTC 初始化失败")
            }
        }
    }

    /**
     * Makes sure a PeerConnection exists for the peer, building local media first if needed, and
     * optionally starts an offer. Example: two quick calls with createOffer=true create one offer,
     * because the second sees offering still true until setLocalDescription reports back.
     */
    fun ensurePeer(peerUserId: String, createOffer: Boolean) {
        // Ids are trimmed everywhere, so " a" and "a" share one slot.
        val id = peerUserId.trim()
        if (id.isBlank()) return
        executor.execute {
            if (closed.get()) return@execute
            if (!localReady.get()) {
                try {
                    ensureFactory()
                    startLocalMedia()
                    localReady.set(true)
                    listener.onLocalReady()
                } catch (e: Exception) {
                    listener.onError(e.message ?: "WebRTC 初始化失败")
                    return@execute
                }
            }
            val slot = peers.getOrPut(id) { PeerSlot(id) }
            // The slot may already exist without a connection, created by a buffered candidate or
            // an early renderer; its pending candidates stay queued until a remote description is
            // set.
            if (slot.pc == null) {
                createPcFor(slot)
            }
            // pc stays null when createPeerConnection failed, and then no offer is attempted.
            if (createOffer && slot.pc != null && !slot.offering) {
                slot.offering = true
                doCreateOffer(slot)
            }
        }
    }

    /**
     * Applies a peer's offer or answer, creating the slot and connection on demand. When
     * createAnswerIfOffer is true and the type is an offer, an answer is produced after the
     * description is set.
     */
    fun setRemoteDescription(peerUserId: String, type: String, sdp: String, createAnswerIfOffer: Boolean) {
        val id = peerUserId.trim()
        if (id.isBlank()) return
        executor.execute {
            if (closed.get()) return@execute
            if (!localReady.get()) {
                try {
                    ensureFactory()
                    startLocalMedia()
                    localReady.set(true)
                    listener.onLocalReady()
                } catch (e: Exception) {
                    listener.onError(e.message ?: "WebRTC 初始化失败")
                    return@execute
                }
            }
            val slot = peers.getOrPut(id) { PeerSlot(id) }
            if (slot.pc == null) {
                createPcFor(slot)
            }
            // Recomputed on every call. Example: type "OFFER" with createAnswerIfOffer=true gives
            // true; type "answer" gives false whatever the flag says.
            slot.answerAfterOffer = createAnswerIfOffer && type.equals("offer", ignoreCase = true)
            applyRemote(slot, type, sdp)
        }
    }

    /**
     * Candidates for an unknown peer start a bare slot that holds them; ensurePeer or
     * setRemoteDescription later adds the connection, and the flush in applyRemote delivers them.
     */
    fun addIceCandidate(peerUserId: String, c: IceCandidate) {
        val id = peerUserId.trim()
        if (id.isBlank()) return
        executor.execute {
            val slot = peers[id]
            if (slot == null) {
                peers[id] = PeerSlot(id).apply { pendingIce.add(c) }
                return@execute
            }
            // remoteDescSet is written only inside the executor task that flushes pendingIce, so a
            // candidate either joins the queue before that flush or is added directly after it,
            // never lost in between.
            if (slot.remoteDescSet && slot.pc != null) {
                slot.pc?.addIceCandidate(c)
            } else {
                slot.pendingIce.add(c)
            }
        }
    }

    fun closePeer(peerUserId: String) {
        val id = peerUserId.trim()
        executor.execute {
            // The slot leaves the map before teardown, so a late onAddTrack task for this peer
            // finds no slot and does nothing.
            val slot = peers.remove(id) ?: return@execute
            disposeSlot(slot)
            Log.i(TAG, "closed peer=$id remaining=${peers.size}")
        }
    }

    /**
     * A null view is ignored. Passing the current view again only reapplies mirroring. A new view
     * replaces the old sink, and if the local video track does not exist yet, startLocalMedia adds
     * the stored view once it does.
     */
    fun attachLocalRenderer(view: SurfaceViewRenderer?) {
        executor.execute {
            if (view == null) return@execute
            if (localRenderer === view) {
                applyLocalMirror(view)
                return@execute
            }
            if (localRenderer != null) {
                runCatching { localVideoTrack?.removeSink(localRenderer) }
            }
            localRenderer = view
            applyLocalMirror(view)
            runCatching {
                view.setEnableHardwareScaler(true)
                // The local preview is marked as a media overlay, while remote views are set not
                // to be, so the preview surface is layered above remote video.
                view.setZOrderMediaOverlay(true)
            }
            localVideoTrack?.addSink(view)
        }
    }

    /**
     * May run before the peer's video track arrives: the view is stored on a slot created here if
     * needed, and onAddTrack connects it later.
     */
    fun attachRemoteRenderer(peerUserId: String, view: SurfaceViewRenderer?) {
        val id = peerUserId.trim()
        if (id.isBlank() || view == null) return
        executor.execute {
            val slot = peers.getOrPut(id) { PeerSlot(id) }
            if (slot.remoteRenderer === view) return@execute
            if (slot.remoteRenderer != null && slot.remoteVideoTrack != null) {
                runCatching { slot.remoteVideoTrack?.removeSink(slot.remoteRenderer) }
            }
            slot.remoteRenderer = view
            runCatching {
                view.setMirror(false)
                view.setEnableHardwareScaler(true)
                view.setZOrderMediaOverlay(false)
            }
            // Removing before adding keeps the same view from being registered twice as a sink of
            // one track.
            slot.remoteVideoTrack?.let { track ->
                runCatching { track.removeSink(view) }
                track.addSink(view)
            }
            Log.i(TAG, "remote sink peer=$id track=${slot.remoteVideoTrack != null}")
        }
    }

    /**
     * Does nothing before local media exists; the value is not remembered, and startLocalMedia
     * enables new tracks anyway.
     */
    fun setMicEnabled(on: Boolean) {
        executor.execute { localAudioTrack?.setEnabled(on) }
    }

    fun setCameraEnabled(on: Boolean) {
        executor.execute { localVideoTrack?.setEnabled(on) }
    }

    /**
     * Picks the first camera facing the other way and switches to it. Example: on a device with
     * only a back camera, wantFront is true, pickPrimaryCamera finds nothing and the call returns
     * without switching.
     */
    fun switchCamera() {
        executor.execute {
            val cap = videoCapturer ?: return@execute
            val en = cameraEnumerator ?: return@execute
            val wantFront = !usingFrontCamera
            val target = pickPrimaryCamera(en, wantFront) ?: return@execute
            if (target == currentCameraName) return@execute
            runCatching {
                cap.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                        usingFrontCamera = isFrontCamera
                        currentCameraName = target
                        // The switch callback runs off the main thread, so mirroring is posted to
                        // the main looper, where the view is touched.
                        localRenderer?.let { r -> mainHandler.post { applyLocalMirror(r) } }
                    }

                    override fun onCameraSwitchError(errorDescription: String) {
                        Log.w(TAG, "switchCamera: $errorDescription")
                    }
                }, target)
            }
        }
    }

    /**
     * compareAndSet makes later calls return at once. Teardown is queued behind any pending tasks;
     * afterwards shutdown lets queued work drain while DiscardPolicy silently drops anything
     * submitted later.
     */
    fun dispose() {
        if (!closed.compareAndSet(false, true)) return
        val latch = CountDownLatch(1)
        executor.execute {
            try {
                // Peer connections close before the local tracks they send are disposed, and the
                // factory and EGL context go last, after everything created from them.
                peers.values.forEach { disposeSlot(it) }
                peers.clear()
                runCatching { videoCapturer?.stopCapture() }
                videoCapturer?.dispose()
                if (localRenderer != null) {
                    localVideoTrack?.removeSink(localRenderer)
                }
                localVideoTrack?.dispose()
                localAudioTrack?.dispose()
                localVideoSource?.dispose()
                localAudioSource?.dispose()
                surfaceHelper?.dispose()
                factory?.dispose()
                factory = null
                eglBase.release()
            } finally {
                latch.countDown()
            }
        }
        // Returns as soon as teardown counts down, or after two seconds; an interrupt during the
        // wait is swallowed by runCatching.
        runCatching { latch.await(2, TimeUnit.SECONDS) }
        executor.shutdown()
    }

    /**
     * Empties a slot in place without removing it from the map; closePeer removes it first, and
     * dispose clears the map afterwards.
     */
    private fun disposeSlot(slot: PeerSlot) {
        if (slot.remoteRenderer != null) {
            runCatching { slot.remoteVideoTrack?.removeSink(slot.remoteRenderer) }
        }
        slot.remoteVideoTrack = null
        slot.remoteRenderer = null
        runCatching { slot.pc?.close() }
        runCatching { slot.pc?.dispose() }
        slot.pc = null
        slot.pendingIce.clear()
        slot.remoteDescSet = false
    }

    /**
     * Runs the global initialisation and factory build at most once per engine, because a non-null
     * factory returns early. The encoder factory's two flags enable the Intel VP8 encoder and the
     * H.264 high profile.
     */
    private fun ensureFactory() {
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appCtx)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
            )
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    private fun applyLocalMirror(view: SurfaceViewRenderer) {
        runCatching { view.setMirror(usingFrontCamera) }
    }

    /**
     * Idempotent by the audio track. Audio is always built; video only for video calls with a
     * camera. With no camera, localVideoTrack stays null, connections send audio only, and later
     * calls do not retry, since the audio track already exists.
     */
    private fun startLocalMedia() {
        if (localAudioTrack != null) return
        val f = factory ?: return
        val audioSource = f.createAudioSource(MediaConstraints())
        localAudioSource = audioSource
        localAudioTrack = f.createAudioTrack("audio0", audioSource).apply { setEnabled(true) }
        if (!isVideo) return
        val capturer = createCapturer() ?: run {
            Log.w(TAG, "no camera")
            return
        }
        videoCapturer = capturer
        surfaceHelper = SurfaceTextureHelper.create("mesh-cap", eglBase.eglBaseContext)
        val vs = f.createVideoSource(false)
        localVideoSource = vs
        capturer.initialize(surfaceHelper, appCtx, vs.capturerObserver)
        // 1280x720 at 24 fps is the requested capture format.
        capturer.startCapture(1280, 720, 24)
        localVideoTrack = f.createVideoTrack("video0", localVideoSource).apply { setEnabled(true) }
        // Connects a local renderer that was attached before capture started.
        localRenderer?.let { r ->
            runCatching { localVideoTrack?.removeSink(r) }
            localVideoTrack?.addSink(r)
        }
        Log.i(TAG, "local media started")
    }

    /**
     * Builds a unified-plan connection that bundles all media on one transport with RTCP muxing
     * required, and keeps gathering candidates continually. Both local tracks are added at
     * creation under the stream id "stream0", so they must already exist; the callers build local
     * media first.
     */
    private fun createPcFor(slot: PeerSlot) {
        val f = factory ?: return
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceTransportsType = PeerConnection.IceTransportsType.ALL
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        val peerId = slot.peerUserId
        val pc = f.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate?) {
                c ?: return
                // Relay candidates are logged so TURN use is visible per peer.
                if (c.sdp.contains("typ relay")) Log.i(TAG, "ICE relay peer=$peerId")
                listener.onIceCandidate(peerId, c)
            }

            // Runs on a WebRTC thread, and hands the track to the executor, where renderers are
            // attached. Audio tracks play without a sink, so only video is wired.
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val track = receiver?.track() ?: return
                if (track.kind() != MediaStreamTrack.VIDEO_TRACK_KIND) return
                executor.execute {
                    val vt = track as VideoTrack
                    vt.setEnabled(true)
                    val peerSlot = peers[peerId] ?: return@execute
                    peerSlot.remoteVideoTrack = vt
                    peerSlot.remoteRenderer?.let { renderer ->
                        runCatching { vt.removeSink(renderer) }
                        vt.addSink(renderer)
                    }
                    listener.onRemoteVideoTrack(peerId)
                }
            }

            // Both this and onConnectionChange call the listener, so the same connected or failed
            // state can be reported twice.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                Log.i(TAG, "ice peer=$peerId $state")
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED ->
                        listener.onPeerConnected(peerId)
                    PeerConnection.IceConnectionState.FAILED ->
                        listener.onPeerFailed(peerId)
                    else -> Unit
                }
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                Log.i(TAG, "pc peer=$peerId $newState")
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED ->
                        listener.onPeerConnected(peerId)
                    PeerConnection.PeerConnectionState.FAILED ->
                        listener.onPeerFailed(peerId)
                    else -> Unit
                }
            }

            override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
            override fun onAddStream(stream: MediaStream?) = Unit
            override fun onRemoveStream(stream: MediaStream?) = Unit
            override fun onDataChannel(dataChannel: DataChannel?) = Unit
            override fun onRenegotiationNeeded() = Unit
        }) ?: run {
            listener.onError("创建 PeerConnection 失败")
            return
        }
        slot.pc = pc
        localAudioTrack?.let { pc.addTrack(it, listOf("stream0")) }
        localVideoTrack?.let { pc.addTrack(it, listOf("stream0")) }
        Log.i(TAG, "PC created peer=$peerId")
    }

    /**
     * Creating the offer and setting it locally are two asynchronous steps; onLocalSdp fires only
     * once the local description is set, and offering is cleared on every outcome so a later
     * ensurePeer can offer again.
     */
    private fun doCreateOffer(slot: PeerSlot) {
        val pc = slot.pc ?: return
        Log.i(TAG, "createOffer → ${slot.peerUserId}")
        pc.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                desc ?: return
                pc.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        slot.offering = false
                        listener.onLocalSdp(slot.peerUserId, "offer", desc.description)
                    }

                    override fun onSetFailure(error: String?) {
                        slot.offering = false
                        listener.onError(error ?: "setLocal(offer) 失败")
                    }
                }, desc)
            }

            override fun onCreateFailure(error: String?) {
                slot.offering = false
                listener.onError(error ?: "createOffer 失败")
            }
        }, mediaConstraints())
    }

    /**
     * Maps the type string case-insensitively; any unrecognised value is treated as an offer, so
     * "rollback" becomes OFFER. needAnswer is read before the asynchronous call, so a later
     * setRemoteDescription changing answerAfterOffer does not affect this one.
     */
    private fun applyRemote(slot: PeerSlot, type: String, sdp: String) {
        val pc = slot.pc ?: return
        val sdpType = when (type.lowercase()) {
            "offer" -> SessionDescription.Type.OFFER
            "answer" -> SessionDescription.Type.ANSWER
            "pranswer" -> SessionDescription.Type.PRANSWER
            else -> SessionDescription.Type.OFFER
        }
        val needAnswer = slot.answerAfterOffer && sdpType == SessionDescription.Type.OFFER
        Log.i(TAG, "setRemote peer=${slot.peerUserId} ${sdpType.canonicalForm()} answer=$needAnswer")
        pc.setRemoteDescription(object : SimpleSdpObserver() {
            // Runs on a WebRTC thread: the flush goes onto the executor, where candidates are queued.
            override fun onSetSuccess() = executor.execute {
                slot.remoteDescSet = true
                slot.pendingIce.forEach { pc.addIceCandidate(it) }
                slot.pendingIce.clear()
                // The answer is created only after buffered candidates are applied to the
                // connection.
                if (needAnswer) doCreateAnswer(slot)
            }

            override fun onSetFailure(error: String?) {
                listener.onError(error ?: "setRemote 失败")
            }
        }, SessionDescription(sdpType, sdp))
    }

    /**
     * Same two-step flow as doCreateOffer, but with no in-flight flag; a duplicate remote offer
     * produces another answer.
     */
    private fun doCreateAnswer(slot: PeerSlot) {
        val pc = slot.pc ?: return
        Log.i(TAG, "createAnswer → ${slot.peerUserId}")
        pc.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                desc ?: return
                pc.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        listener.onLocalSdp(slot.peerUserId, "answer", desc.description)
                    }

                    override fun onSetFailure(error: String?) {
                        listener.onError(error ?: "setLocal(answer) 失败")
                    }
                }, desc)
            }

            override fun onCreateFailure(error: String?) {
                listener.onError(error ?: "createAnswer 失败")
            }
        }, mediaConstraints())
    }

    /**
     * A fresh constraint set per call; audio-only calls decline to receive video.
     */
    private fun mediaConstraints(): MediaConstraints {
        val mc = MediaConstraints()
        mc.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mc.mandatory.add(
            MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo",
                if (isVideo) "true" else "false"
            )
        )
        return mc
    }

    /**
     * Prefers Camera2 when supported, otherwise Camera1 capturing to texture. Camera choice falls
     * back from first front camera to first back camera to the first listed device, and returns
     * null only when no devices are listed.
     */
    private fun createCapturer(): CameraVideoCapturer? {
        val en: CameraEnumerator = if (Camera2Enumerator.isSupported(appCtx)) {
            Camera2Enumerator(appCtx)
        } else {
            Camera1Enumerator(true)
        }
        cameraEnumerator = en
        val name = pickPrimaryCamera(en, true)
            ?: pickPrimaryCamera(en, false)
            ?: en.deviceNames.firstOrNull()
            ?: return null
        usingFrontCamera = en.isFrontFacing(name)
        currentCameraName = name
        return en.createCapturer(name, null)
    }

    /**
     * Returns the first device with the requested facing in enumerator order; a camera that is
     * neither front nor back is reachable only through createCapturer's firstOrNull fallback.
     */
    private fun pickPrimaryCamera(en: CameraEnumerator, front: Boolean): String? {
        for (name in en.deviceNames) {
            if (front && en.isFrontFacing(name)) return name
            if (!front && en.isBackFacing(name)) return name
        }
        return null
    }

    companion object {
        private const val TAG = "RtcMesh"
    }
}
