/*
 * Runs a one-to-one WebRTC audio or video call and reports local SDP, ICE candidates, connection
 * state and errors through Listener. Every public call only enqueues a task on a single-thread
 * executor, so engine state changes in call order. start builds the factory, peer connection and
 * local tracks, then replays any remote SDP or offer request that arrived early. Setting the
 * remote description flushes buffered ICE candidates and may create an answer. dispose tears
 * everything down in dependency order and blocks the caller for up to two seconds.
 */
package com.evvofen.lovekaifa.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evvofen.lovekaifa.data.WebRtcConfig
import com.evvofen.lovekaifa.data.WebRtcRepository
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
 * 单对单 Video/Voice 通话引擎。
 */
class WebRtcEngine(
    context: Context,
    private val iceServers: List<PeerConnection.IceServer>,
    private val isVideo: Boolean,
    private val listener: Listener
) {
    /**
     * Callbacks arrive on the executor thread or on WebRTC's observer threads, never on the main
     * thread by design of this class, so implementers must hop threads before touching UI.
     */
    interface Listener {
        fun onLocalReady()
        fun onLocalSdp(type: String, sdp: String)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceConnected()
        fun onIceFailed()
        fun onRemoteVideoTrack()
        fun onError(message: String)
    }

    /**
     * Only the application context is kept, so the engine holds no reference to the passed-in
     * context.
     */
    private val appCtx = context.applicationContext
    /**
     * Shared by the encoder and decoder factories, the capture SurfaceTextureHelper and any
     * renderer initialised through eglBaseContext(); dispose releases it last because all of those
     * depend on it.
     */
    private val eglBase = EglBase.create()
    /**
     * All engine state is touched only from tasks on this single thread. That is why most fields
     * are plain vars and why every public call just enqueues work. Once dispose has shut it down,
     * later work is discarded.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
    /**
     * Used only to re-apply local mirroring after a camera switch, whose callback runs off the
     * executor.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var cameraEnumerator: CameraEnumerator? = null
    /** Written by the camera-switch callback off the executor. */
    @Volatile
    private var currentCameraName: String? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var localVideoSource: VideoSource? = null
    private var localAudioSource: AudioSource? = null
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    /** 当前哪个镜头（true=前置） */
    @Volatile
    private var usingFrontCamera = true

    private var remoteVideoTrack: VideoTrack? = null
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null

    /**
     * Set once by dispose; start checks it so a start queued after dispose does nothing.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Becomes true only after start finishes without throwing. Until then createOffer and
     * setRemoteDescription park their work in pendingCreateOffer and pendingRemoteSdp.
     */
    private val localReady = AtomicBoolean(false)
    private var pendingCreateOffer = false
    /**
     * Overwritten by every setRemoteDescription call, so the most recent call decides whether an
     * incoming offer is answered.
     */
    private var answerAfterRemoteOffer = false
    /**
     * Never reset once true. Until then, incoming candidates wait in pendingRemoteIce, because
     * adding candidates before a remote description is set would fail.
     */
    private var remoteDescSet = false
    private val pendingRemoteIce = mutableListOf<IceCandidate>()
    /** localReady 前收到的远端 SDP，localReady 后立即应用 */
    private var pendingRemoteSdp: Pair<String, String>? = null

    /**
     * Order matters: the factory must exist before the peer connection, and the peer connection
     * before local media, since startLocalMedia adds tracks to it. If any step throws, localReady
     * stays false, so later SDP work keeps being buffered and never runs.
     */
    fun start() {
        executor.execute {
            if (closed.get()) return@execute
            try {
                ensureFactory()
                createPc()
                startLocalMedia()
                localReady.set(true)
                Log.i(TAG, "local ready video=$isVideo ice=${iceServers.size}")
                listener.onLocalReady()

                // When both are queued, the remote SDP is applied before the pending offer is
                // created.
                pendingRemoteSdp?.let { (type, sdp) ->
                    pendingRemoteSdp = null
                    applyRemote(type, sdp)
                }
                if (pendingCreateOffer) {
                    pendingCreateOffer = false
                    doCreateOffer()
                }
            } catch (e: Exception) {
                Log.e(TAG, "start failed: ${e.message}", e)
                listener.onError(e.message ?: "WebRTC 初始化失败")
            }
        }
    }

    /**
     * A null argument leaves that side unchanged. Passing the renderer already attached only
     * refreshes mirroring, while a new one takes over the sink from the old one. If the track does
     * not exist yet, startLocalMedia or onAddTrack adds the sink later.
     */
    fun attachRenderers(local: SurfaceViewRenderer? = null, remote: SurfaceViewRenderer? = null) {
        executor.execute {
            local?.let { r ->
                if (localRenderer === r) {
                    applyLocalMirror(r)
                    return@let
                }
                localRenderer?.let { old ->
                    runCatching { localVideoTrack?.removeSink(old) }
                }
                localRenderer = r
                applyLocalMirror(r)
                runCatching {
                    r.setEnableHardwareScaler(true)
                    // The local view is drawn as a media overlay and the remote one is not, so the
                    // local preview sits above the remote video.
                    r.setZOrderMediaOverlay(true)
                }
                localVideoTrack?.addSink(r)
                Log.i(TAG, "local sink attached track=${localVideoTrack != null}")
            }
            remote?.let { r ->
                if (remoteRenderer === r) return@let
                remoteRenderer?.let { old ->
                    runCatching { remoteVideoTrack?.removeSink(old) }
                }
                remoteRenderer = r
                runCatching {
                    r.setMirror(false)
                    r.setEnableHardwareScaler(true)
                    r.setZOrderMediaOverlay(false)
                }
                remoteVideoTrack?.addSink(r)
                Log.i(TAG, "remote sink attached track=${remoteVideoTrack != null}")
            }
        }
    }

    /**
     * Called both on the executor and, after a camera switch, on the main thread.
     */
    private fun applyLocalMirror(view: SurfaceViewRenderer) {
        // 只有“前置镜头正在出图”时才镜像
        runCatching { view.setMirror(usingFrontCamera) }
    }

    /**
     * Lets callers initialise their SurfaceViewRenderers with the same EGL context the engine
     * renders and encodes with.
     */
    fun eglBaseContext(): EglBase.Context = eglBase.eglBaseContext

    fun createOffer() {
        executor.execute {
            if (!localReady.get()) {
                pendingCreateOffer = true
                return@execute
            }
            doCreateOffer()
        }
    }

    /**
     * Only one early remote SDP is kept: a second call before localReady replaces the first. The
     * type is matched case-insensitively, so "OFFER" also triggers an answer.
     */
    fun setRemoteDescription(type: String, sdp: String, createAnswerIfOffer: Boolean) {
        executor.execute {
            answerAfterRemoteOffer = createAnswerIfOffer && type.equals("offer", true)
            if (!localReady.get()) {
                pendingRemoteSdp = type to sdp
                return@execute
            }
            applyRemote(type, sdp)
        }
    }

    /**
     * Candidates queued before the remote description succeeds are replayed in arrival order by
     * applyRemote's success callback.
     */
    fun addIceCandidate(c: IceCandidate) {
        executor.execute {
            if (!remoteDescSet) {
                pendingRemoteIce.add(c)
                return@execute
            }
            peerConnection?.addIceCandidate(c)
        }
    }

    /**
     * Tasks run in order, so a call made after start() sees the created track. Before start()
     * there is no track and the call does nothing.
     */
    fun setMicEnabled(on: Boolean) {
        executor.execute { localAudioTrack?.setEnabled(on) }
    }

    fun setCameraEnabled(on: Boolean) {
        executor.execute { localVideoTrack?.setEnabled(on) }
    }

    /**
     * Targets the first camera facing the other way from usingFrontCamera. For example, with
     * devices "0" (back) and "1" (front) while on "1", wantFront is false and targetName is "0".
     * The facing flag and camera name change only once the capturer confirms the switch.
     */
    fun switchCamera() {
        executor.execute {
            val capturer = videoCapturer ?: return@execute
            val enumerator = cameraEnumerator ?: return@execute
            val wantFront = !usingFrontCamera
            val targetName = pickPrimaryCamera(enumerator, wantFront)
            if (targetName == null) {
                Log.w(TAG, "switchCamera: no ${if (wantFront) "front" else "back"} camera")
                return@execute
            }
            if (targetName == currentCameraName) {
                Log.i(TAG, "switchCamera: already on $targetName")
                return@execute
            }
            Log.i(TAG, "switchCamera → $targetName front=$wantFront")
            runCatching {
                // This handler runs outside the executor, which is why the two fields it writes
                // are volatile and the mirror update is posted to the main thread.
                capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                    override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                        usingFrontCamera = isFrontCamera
                        currentCameraName = targetName
                        Log.i(TAG, "switchCamera done front=$isFrontCamera")
                        localRenderer?.let { view ->
                            mainHandler.post { applyLocalMirror(view) }
                        }
                    }

                    override fun onCameraSwitchError(errorDescription: String) {
                        Log.w(TAG, "switchCamera error: $errorDescription")
                    }
                }, targetName)
            }.onFailure { Log.w(TAG, "switchCamera failed: ${it.message}") }
        }
    }

    /**
     * compareAndSet lets only the first call proceed. Teardown order matters: capture stops before
     * the capturer is disposed, sinks are removed before tracks are disposed, tracks go before
     * their sources, the peer connection goes before the factory, and the EGL base goes last.
     */
    fun dispose() {
        if (!closed.compareAndSet(false, true)) return
        val latch = CountDownLatch(1)
        executor.execute {
            try {
                runCatching { videoCapturer?.stopCapture() }
                videoCapturer?.dispose()
                localRenderer?.let { r -> localVideoTrack?.removeSink(r) }
                remoteRenderer?.let { r -> remoteVideoTrack?.removeSink(r) }
                localVideoTrack?.dispose()
                localAudioTrack?.dispose()
                localVideoSource?.dispose()
                localAudioSource?.dispose()
                surfaceHelper?.dispose()
                peerConnection?.close()
                peerConnection?.dispose()
                peerConnection = null
                runCatching { localRenderer?.release() }
                runCatching { remoteRenderer?.release() }
                factory?.dispose()
                factory = null
                eglBase.release()
            } finally {
                latch.countDown()
            }
        }
        // A timeout or interrupt is ignored. shutdown still lets the queued teardown finish, and
        // DiscardPolicy silently drops any task submitted afterwards.
        runCatching { latch.await(2, TimeUnit.SECONDS) }
        executor.shutdown()
    }

    // ─── 内部 ───

    private fun doCreateOffer() {
        // A null offer is ignored silently. The SDP reaches the listener only after
        // setLocalDescription succeeds, so signalling never sends an offer the local side failed
        // to apply.
        val pc = peerConnection ?: return
        Log.i(TAG, "createOffer")
        pc.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                desc ?: return
                pc.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        listener.onLocalSdp("offer", desc.description)
                    }

                    override fun onSetFailure(error: String?) {
                        listener.onError(error ?: "setLocal(offer) 失败")
                    }
                }, desc)
            }

            override fun onCreateFailure(error: String?) {
                listener.onError(error ?: "createOffer 失败")
            }
        }, mediaConstraints())
    }

    /**
     * Any type other than answer or pranswer, including misspelled ones, is treated as an offer.
     * For example, setRemoteDescription("OFFER", sdp, true) gives answerAfterRemoteOffer=true and
     * sdType OFFER, so needAnswer is true and an answer follows the candidate flush.
     */
    private fun applyRemote(type: String, sdp: String) {
        val pc = peerConnection ?: return
        val sdType = when (type.lowercase()) {
            "answer" -> SessionDescription.Type.ANSWER
            "pranswer" -> SessionDescription.Type.PRANSWER
            else -> SessionDescription.Type.OFFER
        }
        // Captured now, so a later setRemoteDescription that changes answerAfterRemoteOffer cannot
        // alter this description's outcome.
        val needAnswer = answerAfterRemoteOffer && sdType == SessionDescription.Type.OFFER
        Log.i(TAG, "setRemote ${sdType.canonicalForm()} needAnswer=$needAnswer")
        pc.setRemoteDescription(object : SimpleSdpObserver() {
            // Runs on the signaling thread: the flush goes onto the executor, where candidates
            // are buffered.
            override fun onSetSuccess() = executor.execute {
                remoteDescSet = true
                pendingRemoteIce.forEach { pc.addIceCandidate(it) }
                pendingRemoteIce.clear()
                if (needAnswer) doCreateAnswer()
            }

            override fun onSetFailure(error: String?) {
                listener.onError(error ?: "setRemote 失败")
            }
        }, SessionDescription(sdType, sdp))
    }

    /**
     * Follows the same create-then-set-local sequence as doCreateOffer, reporting "answer" only
     * after the local description is applied.
     */
    private fun doCreateAnswer() {
        val pc = peerConnection ?: return
        Log.i(TAG, "createAnswer")
        pc.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                desc ?: return
                pc.setLocalDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        listener.onLocalSdp("answer", desc.description)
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
     * Audio is always requested from the remote side; video is requested only for video calls.
     */
    private fun mediaConstraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(
            MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (isVideo) "true" else "false")
        )
    }

    private fun ensureFactory() {
        // Safe to call repeatedly: the global initialize and factory build happen only the first
        // time.
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appCtx)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        val encoder = DefaultVideoEncoderFactory(
            eglBase.eglBaseContext,  /* enableIntelVp8Encoder */
            true,  /* enableH264HighProfile */
            true
        )
        val decoder = DefaultVideoDecoderFactory(eglBase.eglBaseContext)
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(encoder)
            .setVideoDecoderFactory(decoder)
            .createPeerConnectionFactory()
    }

    /**
     * Uses Unified Plan with continual gathering, so candidates keep reaching the listener after
     * the initial round. MAXBUNDLE plus required RTCP mux put all media on one transport. The
     * observer runs on WebRTC's thread, and only onAddTrack hops back onto the executor.
     */
    private fun createPc() {
        val f = factory ?: return
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            // ALL = host + srflx + relay
            iceTransportsType = PeerConnection.IceTransportsType.ALL
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        peerConnection = f.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate?) {
                candidate?.let {
                    // The relay check only logs; every candidate is forwarded regardless of its
                    // type.
                    if (it.sdp.contains("typ relay")) {
                        Log.i(TAG, "ICE relay candidate")
                    }
                    listener.onIceCandidate(it)
                }
            }

            // Both this and onConnectionChange report success. A typical call can therefore see
            // ICE CONNECTED, ICE COMPLETED and PC CONNECTED, giving three onIceConnected calls, so
            // listeners must tolerate repeats.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                Log.i(TAG, "ice=$state")
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED ->
                        listener.onIceConnected()
                    PeerConnection.IceConnectionState.FAILED ->
                        listener.onIceFailed()
                    else -> Unit
                }
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                Log.i(TAG, "pc=$newState")
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED ->
                        listener.onIceConnected()
                    PeerConnection.PeerConnectionState.FAILED ->
                        listener.onIceFailed()
                    else -> Unit
                }
            }

            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val track = receiver?.track() ?: return
                Log.i(TAG, "onAddTrack kind=${track.kind()} enabled=${track.enabled()}")
                // Only video tracks are kept; remote audio plays without a sink.
                // The track is stored on the executor, where attachRenderers reads it.
                if (track.kind() == MediaStreamTrack.VIDEO_TRACK_KIND) executor.execute {
                    val vt = track as VideoTrack
                    vt.setEnabled(true)
                    remoteVideoTrack = vt
                    // Removing before adding prevents the renderer from being registered twice
                    // when it was already attached to this track.
                    remoteRenderer?.let { r ->
                        runCatching { vt.removeSink(r) }
                        vt.addSink(r)
                    }
                    listener.onRemoteVideoTrack()
                }
            }

            override fun onAddStream(stream: MediaStream?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onDataChannel(dataChannel: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onRemoveStream(stream: MediaStream?) {}
        })
    }

    /**
     * Audio is always created. Video is added only for video calls that find a camera; without one
     * the call continues audio-only after a log line. Both tracks share the stream id "stream0".
     */
    private fun startLocalMedia() {
        val f = factory ?: return
        val pc = peerConnection ?: return

        localAudioSource = f.createAudioSource(MediaConstraints())
        localAudioTrack = f.createAudioTrack("audio0", localAudioSource).apply { setEnabled(true) }
        pc.addTrack(localAudioTrack, listOf("stream0"))

        if (!isVideo) return

        val capturer = createCapturer() ?: run {
            Log.w(TAG, "no camera")
            return
        }
        videoCapturer = capturer
        surfaceHelper = SurfaceTextureHelper.create("cap", eglBase.eglBaseContext)
        // false：非屏幕共享
        localVideoSource = f.createVideoSource(false)
        // The capturer is tied to the helper and source observer before capture starts at the
        // requested 1280x720 and 24 fps.
        capturer.initialize(surfaceHelper, appCtx, localVideoSource!!.capturerObserver)
        capturer.startCapture(1280, 720, 24)

        localVideoTrack = f.createVideoTrack("video0", localVideoSource).apply { setEnabled(true) }
        // attachRenderers may have stored a local renderer before start ran, so it is hooked up
        // here once the track exists.
        localRenderer?.let { r ->
            runCatching { localVideoTrack?.removeSink(r) }   // 防重复 addSink
            localVideoTrack?.addSink(r)
        }
        pc.addTrack(localVideoTrack, listOf("stream0"))
        Log.i(TAG, "local video track added")
    }

    private fun createCapturer(): CameraVideoCapturer? {
        // Camera2 is used whenever the device supports it; otherwise the legacy enumerator is
        // used.
        val enumerator = if (Camera2Enumerator.isSupported(appCtx)) {
            Camera2Enumerator(appCtx)
        } else {
            Camera1Enumerator(true)
        }
        cameraEnumerator = enumerator
        // 优先前置，其次后置，最后取第一个设备
        val name = pickPrimaryCamera(enumerator, preferFront = true)
            ?: pickPrimaryCamera(enumerator, preferFront = false)
            ?: enumerator.deviceNames.firstOrNull() ?: return null
        usingFrontCamera = enumerator.isFrontFacing(name)
        currentCameraName = name
        Log.i(TAG, "createCapturer name=$name front=$usingFrontCamera devices=${enumerator.deviceNames.toList()}")
        return enumerator.createCapturer(name, null)
    }

    /**
     * "Primary" simply means the first matching name in the enumerator's order.
     */
    private fun pickPrimaryCamera(en: CameraEnumerator, preferFront: Boolean): String? {
        return en.deviceNames.firstOrNull { name ->
            if (preferFront) en.isFrontFacing(name) else en.isBackFacing(name)
        }
    }

    /**
     * A no-op base, so each anonymous observer overrides only the callbacks it needs. Failures it
     * does not override are dropped silently.
     */
    open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    companion object {
        private const val TAG = "RtcEngine"

        /**
         * Entries that yield no URLs are skipped, and blank usernames or credentials are left
         * unset. If no entry is usable, a single public STUN server is returned, so the result is
         * never empty. For example, a config of two entries where one has no URLs yields one
         * server.
         */
        fun iceServersFromConfig(config: WebRtcConfig): List<PeerConnection.IceServer> {
            val list = mutableListOf<PeerConnection.IceServer>()
            for (entry in config.iceServers) {
                val urls = WebRtcRepository.iceServerUrls(entry)
                if (urls.isEmpty()) continue
                val builder = PeerConnection.IceServer.builder(urls)
                entry.username?.takeIf { it.isNotBlank() }?.let { builder.setUsername(it) }
                entry.credential?.takeIf { it.isNotBlank() }?.let { builder.setPassword(it) }
                list.add(builder.createIceServer())
            }
            if (list.isEmpty()) {
                list.add(
                    PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
                )
            }
            return list
        }
    }
}
