package com.evvofen.lovekaifa.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.data.CallRecordRequest
import com.evvofen.lovekaifa.data.CreateWebRtcCallRequest
import com.evvofen.lovekaifa.data.WebRtcCall
import com.evvofen.lovekaifa.data.WebRtcConfig
import com.evvofen.lovekaifa.data.WebRtcRepository
import com.evvofen.lovekaifa.ui.call.WebRtcCallActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.SurfaceViewRenderer

/**
 * One-to-one voice and video calls: the call's state, which the call screen shows, and the
 * signalling behind it.
 */
object WebRtcCallManager {
    enum class Phase { Idle, Outgoing, Incoming, Accepted, Connecting, Connected, Ended }

    data class UiState(
        val phase: Phase = Phase.Idle,
        val callId: String? = null,
        val isVideo: Boolean = false,
        val peerName: String? = null,
        val peerAvatar: String? = null,
        val peerRole: String? = null,
        val micEnabled: Boolean = true,
        val cameraEnabled: Boolean = true,
        val speakerOn: Boolean = false,
        val connectedAtMs: Long? = null,
        val error: String? = null,
    )

    internal val _ui = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _ui.asStateFlow()
    internal val _enabled = MutableStateFlow(false)
    internal var config: WebRtcConfig? = null
    internal var repository: WebRtcRepository? = null
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal var asCaller = false
    internal var engine: WebRtcEngine? = null
    private val link = CallLink(scope, mainHandler, notificationId = 0x1c01, WebRtcCallActivity::class.java)

    /** The current call's other party and the chat its record goes to. */
    private var peerUserId: String? = null
    private var pendingId: String? = null
    private var groupId: String? = null
    private var clientCallId: String? = null
    private var startedAtMs = 0L

    /** Renderers the screen attached before the engine existed. */
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null

    fun bind(app: Context, repo: WebRtcRepository, realtime: RealtimeClient) {
        repository = repo
        link.bind(app, realtime) { bindEvents(it) }
    }

    /**
     * Reloads the call configuration in the background, then rings a call still ringing for this
     * user; safe to call from any callback.
     */
    fun refreshConfig() {
        val repo = repository ?: return
        scope.launch {
            refreshConfig(repo)
            ringActiveCall()
        }
    }

    fun isInCall(): Boolean = _ui.value.phase != Phase.Idle && _ui.value.phase != Phase.Ended

    /**
     * Calls [peerUserId] (voice, or video when [isVideo]): rings, opens the call screen and asks
     * the server for the call; its record goes to the pending chat [pendingId] or the group
     * [groupId]. The peer's name, avatar and role are what the screen shows until the server
     * names the peer.
     */
    fun startCall(
        context: Context,
        peerUserId: String,
        isVideo: Boolean,
        pendingId: String? = null,
        groupId: String? = null,
        peerName: String? = null,
        peerAvatar: String? = null,
        peerRole: String? = null,
    ) {
        val repo = repository ?: return
        if (isInCall()) {
            toast("正在通话中")
            return
        }
        val attempt = UUID.randomUUID().toString()
        asCaller = true
        this.peerUserId = peerUserId
        this.pendingId = pendingId
        this.groupId = groupId
        clientCallId = attempt
        startedAtMs = System.currentTimeMillis()
        CallPeerProfileStore.put(peerUserId, peerName, peerAvatar, peerRole)
        _ui.value = UiState(
            phase = Phase.Outgoing,
            isVideo = isVideo,
            peerName = peerName,
            peerAvatar = peerAvatar,
            peerRole = peerRole,
        )
        CallRingPlayer.startOutgoing(context)
        link.openCallScreen(context)
        scope.launch {
            if (config == null) refreshConfig(repo)
            if (!_enabled.value) {
                mainHandler.post { if (clientCallId == attempt) endSession("通话功能暂未开启") }
                return@launch
            }
            val request = CreateWebRtcCallRequest(
                callType = if (isVideo) "video" else "audio",
                peerUserId = peerUserId,
                groupId = groupId,
                pendingId = pendingId,
                clientCallId = attempt,
            )
            runCatching { repo.createCall(request) }.fold(
                onSuccess = { call ->
                    mainHandler.post {
                        // Cancelled while the server was asked: the new call is cancelled too.
                        if (clientCallId != attempt || _ui.value.phase != Phase.Outgoing) {
                            scope.launch { runCatching { repo.cancel(call.callId) } }
                            return@post
                        }
                        _ui.value = _ui.value.copy(
                            callId = call.callId,
                            peerName = _ui.value.peerName ?: call.calleeName,
                            peerAvatar = _ui.value.peerAvatar ?: call.calleeAvatar,
                            peerRole = _ui.value.peerRole ?: call.calleeRole,
                        )
                        startRingTimeout()
                    }
                },
                onFailure = { e ->
                    mainHandler.post {
                        if (clientCallId == attempt) endSession(e.message ?: "呼叫失败", "failed")
                    }
                },
            )
        }
    }

    fun accept(context: Context) {
        val ui = _ui.value
        val callId = ui.callId ?: return
        if (ui.phase != Phase.Incoming) return
        link.stopRinging()
        _ui.value = ui.copy(phase = Phase.Accepted)
        startEngine(context, caller = false)
        scope.launch {
            runCatching { repository?.accept(callId) }.onFailure { e ->
                mainHandler.post { if (_ui.value.callId == callId) endSession(e.message ?: "接听失败") }
            }
        }
    }

    fun reject() {
        val callId = _ui.value.callId
        if (callId != null) scope.launch { runCatching { repository?.reject(callId) } }
        endSession("已拒绝", "rejected")
    }

    fun cancel() {
        val callId = _ui.value.callId
        if (callId != null) scope.launch { runCatching { repository?.cancel(callId) } }
        endSession("已取消", "cancelled")
    }

    fun hangup() {
        when (_ui.value.phase) {
            Phase.Outgoing -> return cancel()
            Phase.Incoming -> return reject()
            else -> Unit
        }
        val callId = _ui.value.callId
        if (callId != null) scope.launch { runCatching { repository?.hangup(callId) } }
        endSession("通话已结束", if (_ui.value.connectedAtMs != null) "completed" else "cancelled")
    }

    /** The screen has shown the end: back to no call. */
    fun clearEnded() {
        if (_ui.value.phase == Phase.Ended) _ui.value = UiState()
    }

    fun isMediaStarted(): Boolean = engine != null

    fun eglContext(): EglBase.Context? = engine?.eglBaseContext()

    /** Hands the screen's renderers to the engine; kept until the engine exists. */
    fun attachRenderers(local: SurfaceViewRenderer? = null, remote: SurfaceViewRenderer? = null) {
        local?.let { localRenderer = it }
        remote?.let { remoteRenderer = it }
        engine?.attachRenderers(local, remote)
    }

    fun toggleMic() {
        val on = !_ui.value.micEnabled
        engine?.setMicEnabled(on)
        _ui.value = _ui.value.copy(micEnabled = on)
    }

    fun toggleCamera() {
        val on = !_ui.value.cameraEnabled
        engine?.setCameraEnabled(on)
        _ui.value = _ui.value.copy(cameraEnabled = on)
    }

    fun switchCamera() {
        engine?.switchCamera()
    }

    fun setSpeaker(on: Boolean) {
        link.setSpeakerphone(on)
        _ui.value = _ui.value.copy(speakerOn = on)
    }

    internal fun toast(msg: String) = link.toast(msg)

    internal fun sendWebrtc(payload: JSONObject) = link.sendWebrtc(payload)

    /** Signals of the realtime socket, on the main thread; group-call frames name other calls. */
    internal fun onSignal(type: String, payload: JSONObject) {
        val action = payload.optString("action")
        val callId = payload.optString("callId").takeIf { it.isNotBlank() } ?: return
        Log.i("WebRtcCall", "← $type $action $callId")
        if (action == "invite") {
            val call = payload.optJSONObject("call") ?: return
            onInvite(
                callId = callId,
                fromUserId = payload.optString("fromUserId").ifBlank { call.optString("callerId") },
                isVideo = call.optString("callType") == "video",
                peerName = call.optString("callerName").takeIf { it.isNotBlank() },
                peerAvatar = call.optString("callerAvatar").takeIf { it.isNotBlank() },
                peerRole = call.optString("callerRole").takeIf { it.isNotBlank() },
                pendingId = call.optString("pendingId").takeIf { it.isNotBlank() },
                groupId = call.optString("groupId").takeIf { it.isNotBlank() },
            )
            return
        }
        if (callId != _ui.value.callId || !isInCall()) return
        when (action) {
            "accepted" -> if (asCaller && _ui.value.phase == Phase.Outgoing) {
                link.stopRinging()
                _ui.value = _ui.value.copy(phase = Phase.Accepted)
                link.appContext?.let { startEngine(it, caller = true) }
            }
            "rejected" -> endSession("对方已拒绝", "rejected")
            "cancelled" -> endSession("对方已取消", "cancelled")
            "hangup" -> endSession("对方已挂断")
            "failed" -> endSession("通话失败", "failed")
            "offer", "answer" -> {
                val sdp = payload.optJSONObject("sdp")?.optString("sdp") ?: return
                if (_ui.value.phase == Phase.Accepted) _ui.value = _ui.value.copy(phase = Phase.Connecting)
                scope.launch { setRemoteSdpWhenReady(action, sdp, isSdpOffer = action == "offer") }
            }
            "ice" -> {
                val c = payload.optJSONObject("candidate") ?: return
                val candidate = IceCandidate(c.optString("sdpMid", "0"), c.optInt("sdpMLineIndex", 0), c.optString("candidate"))
                engine?.addIceCandidate(candidate) ?: Log.w("WebRtcCall", "drop ice, no engine")
            }
        }
    }

    internal fun onMediaConnected() {
        val ui = _ui.value
        // The engine reports the connection more than once; only the first one counts.
        if (ui.phase != Phase.Accepted && ui.phase != Phase.Connecting) return
        _ui.value = ui.copy(phase = Phase.Connected, connectedAtMs = System.currentTimeMillis())
        val callId = ui.callId ?: return
        scope.launch { runCatching { repository?.connected(callId) } }
    }

    /**
     * Ends the call here: the ringing, the notification and the media stop, the caller posts the
     * call record ([status], by default completed once connected, else failed), and the screen
     * shows the end.
     */
    internal fun endSession(reason: String, status: String? = null) {
        val ui = _ui.value
        if (!isInCall()) return
        Log.i("WebRtcCall", "end ${ui.callId}: $reason")
        link.stopRinging()
        engine?.let { eng ->
            engine = null
            scope.launch { eng.dispose() }
        }
        localRenderer = null
        remoteRenderer = null
        link.endCallAudio()
        if (asCaller && ui.callId != null) {
            postCallRecord(ui, status ?: if (ui.connectedAtMs != null) "completed" else "failed")
        }
        _ui.value = ui.copy(phase = Phase.Ended)
        toast(reason)
    }

    private fun onInvite(
        callId: String,
        fromUserId: String,
        isVideo: Boolean,
        peerName: String?,
        peerAvatar: String?,
        peerRole: String?,
        pendingId: String?,
        groupId: String?,
    ) {
        if (_ui.value.callId == callId) return
        if (isInCall()) {
            // Busy: the new caller hears a rejection instead of ringing out.
            scope.launch { runCatching { repository?.reject(callId) } }
            return
        }
        val ctx = link.appContext ?: return
        asCaller = false
        peerUserId = fromUserId
        this.pendingId = pendingId
        this.groupId = groupId
        clientCallId = null
        startedAtMs = System.currentTimeMillis()
        val profile = CallPeerProfile(fromUserId, peerName, peerAvatar, peerRole)
        CallPeerProfileStore.put(profile)
        val peer = CallPeerProfileStore.resolve(fromUserId)
        _ui.value = UiState(
            phase = Phase.Incoming,
            callId = callId,
            isVideo = isVideo,
            peerName = peer.name,
            peerAvatar = peer.avatar,
            peerRole = peer.role,
        )
        link.ringIncoming(ctx, peer.name ?: "来电", if (isVideo) "邀请你视频通话" else "邀请你语音通话")
        startRingTimeout()
    }

    /** A call that rang before this device could hear its invite (e.g. while the socket was down) rings now. */
    private suspend fun ringActiveCall() {
        val rt = link.realtime ?: return
        withTimeoutOrNull(10_000) { rt.ready.first { it } } ?: return
        val call: WebRtcCall = repository?.activeCall() ?: return
        if (call.status != "ringing" || call.calleeId == null || call.calleeId != rt.authedUserId) return
        mainHandler.post {
            onInvite(
                callId = call.callId,
                fromUserId = call.callerId.orEmpty(),
                isVideo = call.callType == "video",
                peerName = call.callerName,
                peerAvatar = call.callerAvatar,
                peerRole = call.callerRole,
                pendingId = call.pendingId,
                groupId = call.groupId,
            )
        }
    }

    private fun startEngine(context: Context, caller: Boolean) {
        val ui = _ui.value
        val eng = WebRtcEngine(
            context,
            WebRtcEngine.iceServersFromConfig(config ?: WebRtcConfig()),
            ui.isVideo,
            MediaListener(caller),
        )
        engine = eng
        eng.start()
        if (localRenderer != null || remoteRenderer != null) eng.attachRenderers(localRenderer, remoteRenderer)
        link.startCallAudio()
        // A video call plays through the speaker; a voice call starts on the earpiece.
        setSpeaker(ui.isVideo)
    }

    private fun startRingTimeout() = link.startRingTimeout({ config }) { awaitRingTimeout(it) }

    /** The caller's record of the call, posted to the chat the call was made from. */
    private fun postCallRecord(ui: UiState, status: String) {
        val pid = pendingId
        val gid = groupId
        if (pid == null && gid == null) return
        val now = System.currentTimeMillis()
        val record = CallRecordRequest(
            callType = if (ui.isVideo) "video" else "audio",
            status = status,
            durationSec = ui.connectedAtMs?.let { ((now - it) / 1000).toInt() } ?: 0,
            peerUserId = peerUserId,
            peerName = ui.peerName,
            startedAt = isoTime(startedAtMs),
            endedAt = isoTime(now),
            clientCallId = clientCallId ?: ui.callId,
            clientMsgId = RealtimeClient.newClientMsgId(link.realtime?.authedUserId ?: "local"),
        )
        scope.launch {
            val clientRepository = LoveKaifaApp.instance.clientRepository
            runCatching {
                if (pid != null) clientRepository.postPendingCallRecord(pid, record)
                else clientRepository.postGroupCallRecord(gid!!, record)
            }.onFailure { Log.w("WebRtcCall", "call record: ${it.message}") }
        }
    }

    private fun isoTime(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))

    private suspend fun refreshConfig(repo: WebRtcRepository) {
        // Exceptions from getConfig are logged, not thrown; on failure the previous config and enabled
        // flag stay as they were.
        runCatching { repo.getConfig() }.fold(
            onSuccess = { cfg ->
                config = cfg
                _enabled.value = cfg.enabled
                Log.i("WebRtcCall", "config enabled=${cfg.enabled} ice=${cfg.iceServers.size} ring=${cfg.ringTimeoutSeconds}")
            },
            onFailure = { Log.w("WebRtcCall", "config fail: ${it.message}") },
        )
    }

    private suspend fun awaitRingTimeout(sec: Int) {
        // For example, 30 seconds waits 30000 ms.
        delay(sec * 1000L)
        // Acts only if still ringing; a call answered or ended meanwhile is left alone.
        if (_ui.value.phase == Phase.Outgoing || _ui.value.phase == Phase.Incoming) {
            Log.i("WebRtcCall", "local ring timeout")
            // The caller cancels the call; the callee ends it locally as unanswered.
            if (asCaller) cancel() else endSession("未接听")
        }
    }

    private suspend fun setRemoteSdpWhenReady(type: String, sdp: String, isSdpOffer: Boolean) {
        // 等待 engine 就绪，最多 5 秒
        var waited = 0
        // Polls every 40 ms, up to 5000 ms (125 checks), before dropping the SDP.
        while (engine == null && waited < 5000) {
            delay(40)
            waited += 40
        }
        val eng = engine ?: run {
            Log.e("WebRtcCall", "drop sdp, no engine")
            return
        }
        // The third argument is true only for an offer received by the callee.
        eng.setRemoteDescription(type, sdp, isSdpOffer && !asCaller)
    }

    /** ICE 最终失败时上报后端 fail */
    private suspend fun reportIceFailure(callId: String) {
        // Does nothing without a repository, and any failure of the report is swallowed.
        runCatching { repository?.fail(callId, "ice_failed") }
    }

    private suspend fun bindEvents(realtime: RealtimeClient) {
        // Suspends for as long as the events flow emits, handing each event to
        // RealtimeEventCollector.
        realtime.events.collect(RealtimeEventCollector)
    }

    private object RealtimeEventCollector : FlowCollector<JSONObject> {

        override suspend fun emit(ev: JSONObject) {
            when (ev.optString("type")) {
                "webrtc", "webrtc_ack" -> {
                    // Events without a JSON object payload are dropped silently.
                    val payload = ev.optJSONObject("payload") ?: return
                    val type    = ev.optString("type")
                    // The type is read before posting so signal handling always runs on the main
                    // thread.
                    mainHandler.post { onSignal(type, payload) }
                }
                "error" -> {
                    // A missing or blank message is ignored.
                    val msg = ev.optJSONObject("payload")
                        ?.optString("message")
                        .takeIf { !it.isNullOrBlank() } ?: return
                    // Errors are shown only while a call is active; otherwise they are discarded.
                    if (isInCall()) {
                        mainHandler.post {
                            _ui.value = _ui.value.copy(error = msg)
                            toast(msg)
                        }
                    }
                }
            }
        }
    }

    /**
     * caller decides whether this side creates the offer once local media is ready.
     */
    private class MediaListener(private val caller: Boolean) : WebRtcEngine.Listener {

        override fun onLocalSdp(type: String, sdp: String) {
            // Without a callId the SDP has nowhere to go, so it is dropped.
            val callId = _ui.value.callId ?: return
            // The lowercased type serves as both action and SDP type, e.g. "OFFER" becomes "offer".
            val action = type.lowercase(Locale.ROOT)
            sendWebrtc(
                JSONObject()
                    .put("action", action)
                    .put("callId", callId)
                    .put("sdp", JSONObject().put("type", action).put("sdp", sdp)),
            )
            Log.i("WebRtcCall", "→ $action sdpLen=${sdp.length}")
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            val callId = _ui.value.callId ?: return
            sendWebrtc(
                JSONObject()
                    .put("action", "ice")
                    .put("callId", callId)
                    .put(
                        "candidate",
                        JSONObject()
                            .put("candidate", candidate.sdp)
                            .put("sdpMid", candidate.sdpMid ?: "0")
                            .put("sdpMLineIndex", candidate.sdpMLineIndex),
                    ),
            )
        }

        override fun onIceConnected() {
            mainHandler.post { onMediaConnected() }
        }

        override fun onIceFailed() {
            mainHandler.post {
                // 上报后端 fail，然后结束会话
                val cid = _ui.value.callId
                // callId is read before endSession, and the report runs detached so the session ends
                // without waiting on it.
                if (!cid.isNullOrBlank()) scope.launch { reportIceFailure(cid) }
                endSession("连接失败（检查 TURN / 网络）")
            }
        }

        override fun onRemoteVideoTrack() {
            mainHandler.post {
                _ui.value = _ui.value.copy()
            }
        }

        override fun onLocalReady() {
            // Only the caller sends an offer; the callee answers the remote one.
            if (!caller) return
            Log.i("WebRtcCall", "local ready → createOffer")
            engine?.createOffer()
        }

        override fun onError(message: String) {
            Log.e("WebRtcCall", "engine: $message")
            // The error is set on the main thread, like every other UI state change here.
            mainHandler.post { _ui.value = _ui.value.copy(error = message) }
        }
    }
}
