/*
 * Holds one process-wide group call state in a StateFlow that the call screen observes, and drives
 * a mesh of peer connections through WebRtcMeshEngine. A call begins with start (host), join, or
 * an invite arriving through onSignal. Server replies and socket frames are posted to the main
 * looper before they touch the state, where applyCall folds the server's view of the call into
 * UiState and onSignal hands offer, answer and ice to the engine. Every way out (reject, leave,
 * end, a remote group_ended, a ring timeout, a failed request) passes through endSession, which
 * sets Ended until clearEnded resets to Idle. Replies are matched against clientCallId or the
 * current callId, so replies for an abandoned attempt are dropped.
 */
package com.evvofen.lovekaifa.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evvofen.lovekaifa.data.CreateGroupCallRequest
import com.evvofen.lovekaifa.data.WebRtcConfig
import com.evvofen.lovekaifa.data.WebRtcGroupCall
import com.evvofen.lovekaifa.data.WebRtcRepository
import com.evvofen.lovekaifa.ui.call.WebRtcGroupCallActivity
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.SurfaceViewRenderer

/**
 * Group calls in a project group: the call's state, which the group call screen shows, and the
 * mesh signalling behind it (one peer connection to each member in the call, the newcomer offering).
 */
object WebRtcGroupCallManager {
    /**
     * isInCall counts every phase except Idle and Ended. Outgoing covers both a host waiting and a
     * member who has joined but has no peer connected yet. InCall is set only when the first peer
     * connects.
     */
    enum class Phase { Idle, Incoming, Outgoing, InCall, Ended }

    /** A member of the call as the screen shows it; status is "invited", "joined", "left" or "rejected". */
    data class Participant(
        val userId: String,
        val name: String? = null,
        val avatar: String? = null,
        val role: String? = null,
        val status: String = "invited",
        val isSelf: Boolean = false,
        val isHost: Boolean = false,
        val mediaConnected: Boolean = false,
    )

    /**
     * A new call replaces the whole state, so no field carries over from the previous call.
     * remoteVideoEpoch only counts up, so a collector sees a new, unequal value even when nothing
     * else changed.
     */
    data class UiState(
        val phase: Phase = Phase.Idle,
        val callId: String? = null,
        val groupId: String? = null,
        val isVideo: Boolean = false,
        val participants: List<Participant> = emptyList(),
        val micEnabled: Boolean = true,
        val cameraEnabled: Boolean = true,
        val speakerOn: Boolean = false,
        val isHost: Boolean = false,
        val hostName: String? = null,
        val connectedAtMs: Long? = null,
        val error: String? = null,
        val remoteVideoEpoch: Int = 0,
    )

    /**
     * Written only by this object; the screen reads uiState.
     */
    internal val _ui = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _ui.asStateFlow()
    /**
     * Stays false until a config load succeeds with both enabled and groupCallEnabled set; start
     * refuses to place a call while it is false.
     */
    internal val _groupEnabled = MutableStateFlow(false)
    private val _activeCalls = MutableStateFlow<Map<String, WebRtcGroupCall?>>(emptyMap())

    /** The call going on in each group seen so far, by group id (null: none), for the group chat. */
    val activeCalls: StateFlow<Map<String, WebRtcGroupCall?>> = _activeCalls.asStateFlow()
    /**
     * Null until the first successful config load; start loads it on demand, and startEngine falls
     * back to a default WebRtcConfig.
     */
    internal var config: WebRtcConfig? = null
    internal var repository: WebRtcRepository? = null
    /**
     * The SupervisorJob keeps one failed request from cancelling the other launched jobs.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** Whether this user started the current call; the host ends it for everyone. */
    internal var isHost = false
        private set
    /**
     * Set by the listener's onLocalReady and cleared by endSession.
     */
    internal var mediaStarted = false
    /**
     * At most one engine per call; endSession clears it before disposing it.
     */
    private var engine: WebRtcMeshEngine? = null
    private val link = CallLink(scope, mainHandler, notificationId = 0x1c02, WebRtcGroupCallActivity::class.java)
    /**
     * The UUID of the current start attempt; endSession clears it, so a late reply for that
     * attempt fails its equality check.
     */
    private var clientCallId: String? = null
    /**
     * Unknown server fields are ignored, and a payload that still fails to decode yields a null
     * call.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Must run before start, join or refreshActive, which return silently while repository is
     * null; the callback collects the socket's events.
     */
    fun bind(app: Context, repo: WebRtcRepository, realtime: RealtimeClient) {
        repository = repo
        link.bind(app, realtime) { bindEvents(it) }
    }

    /** Reloads the call configuration in the background; safe to call from any callback. */
    fun refreshConfig() {
        val repo = repository ?: return
        scope.launch { refreshConfig(repo) }
    }

    fun isInCall(): Boolean = _ui.value.phase != Phase.Idle && _ui.value.phase != Phase.Ended

    /**
     * Starts a voice (or, with [isVideo], video) call in the group [groupId] as its host: opens the
     * call screen and asks the server for the call, which invites the other members. A call already
     * going on in the group is joined instead.
     */
    fun start(context: Context, groupId: String, isVideo: Boolean) {
        val repo = repository ?: return
        // A 1:1 call in WebRtcCallManager also counts as busy.
        if (isInCall() || WebRtcCallManager.isInCall()) {
            toast("正在通话中")
            return
        }
        // The attempt id tags this start for the stale-reply checks below and is also sent in the
        // create request.
        val attempt = UUID.randomUUID().toString()
        clientCallId = attempt
        isHost = true
        // The speaker defaults on for video and off for voice; joinCurrent applies the same rule.
        _ui.value = UiState(phase = Phase.Outgoing, groupId = groupId, isVideo = isVideo, isHost = true, speakerOn = isVideo)
        link.openCallScreen(context)
        scope.launch {
            // If this load fails, _groupEnabled stays false and the attempt ends at once.
            if (config == null) refreshConfig(repo)
            if (!_groupEnabled.value) {
                mainHandler.post { if (clientCallId == attempt) endSession("群通话暂未开启") }
                return@launch
            }
            val request = CreateGroupCallRequest(groupId, if (isVideo) "video" else "audio", attempt)
            runCatching { repo.startGroupCall(request) }.fold(
                onSuccess = { call ->
                    mainHandler.post {
                        // Hung up while the server was asked: the host's new call ends too.
                        if (clientCallId != attempt || _ui.value.phase != Phase.Outgoing) {
                            val id = call.callId
                            // The server's call is ended only when this user is its host, so a
                            // call that existed before this attempt is left running.
                            if (id != null && call.hostId == link.realtime?.authedUserId) scope.launch { runCatching { repo.endGroupCall(id) } }
                            return@post
                        }
                        applyCall(call)
                        // With myStatus "joined", only local media starts here, because each later
                        // joiner offers to members already in the call.
                        if (call.myStatus == "joined") startEngine(context) else joinCurrent(context)
                    }
                },
                onFailure = { e ->
                    mainHandler.post { if (clientCallId == attempt) endSession(e.message ?: "发起群通话失败") }
                },
            )
        }
    }

    /**
     * Joins the call that rings here; with [groupId] (from the group chat), the call going on in that
     * group, opening the call screen.
     */
    fun join(context: Context, groupId: String? = null) {
        val repo = repository ?: return
        // Without a group id, the call that is ringing here is joined instead.
        if (groupId == null) return joinCurrent(context)
        if (isInCall() || WebRtcCallManager.isInCall()) {
            toast("正在通话中")
            return
        }
        scope.launch {
            val call = fetchActiveGroupCallOrNull(repo, groupId)
            mainHandler.post {
                putActiveSnapshot(groupId, call)
                if (call?.callId == null || !call.canJoin) return@post toast("该通话已结束或无法加入")
                // This is checked again after the fetch, since another call may have started while
                // the fetch was in flight.
                if (isInCall()) return@post
                isHost = false
                // Phase Incoming is what lets joinCurrent accept this call.
                _ui.value = UiState(phase = Phase.Incoming)
                applyCall(call)
                link.openCallScreen(context)
                joinCurrent(context)
            }
        }
    }

    fun reject() {
        finish("已拒绝") { rejectGroupCall(it) }
    }

    fun leave() {
        finish("已离开通话") { leaveGroupCall(it) }
    }

    /** The host ends the call for everyone. */
    fun end() {
        finish("通话已结束") { endGroupCall(it) }
    }

    /**
     * A ringing call is rejected, a host ends the call for everyone, and any other member only
     * leaves.
     */
    fun hangupOrLeave() {
        when {
            _ui.value.phase == Phase.Incoming -> reject()
            isHost -> end()
            else -> leave()
        }
    }

    /** The screen has shown the end: back to no call. */
    fun clearEnded() {
        if (_ui.value.phase == Phase.Ended) _ui.value = UiState()
    }

    fun isMediaStarted(): Boolean = mediaStarted

    fun eglContext(): EglBase.Context? = engine?.eglBaseContext()

    fun attachLocalRenderer(view: SurfaceViewRenderer) {
        engine?.attachLocalRenderer(view)
    }

    fun attachRemoteRenderer(peerUserId: String, view: SurfaceViewRenderer) {
        engine?.attachRemoteRenderer(peerUserId, view)
    }

    fun toggleMic() {
        // The new value is derived from the UI state, not from the engine, so the state changes
        // even when no engine exists yet.
        val on = !_ui.value.micEnabled
        engine?.setMicEnabled(on)
        _ui.update { it.copy(micEnabled = on) }
    }

    fun toggleCamera() {
        val on = !_ui.value.cameraEnabled
        engine?.setCameraEnabled(on)
        _ui.update { it.copy(cameraEnabled = on) }
    }

    fun switchCamera() {
        engine?.switchCamera()
    }

    fun setSpeaker(on: Boolean) {
        _ui.update { it.copy(speakerOn = on) }
        applySpeaker()
    }

    /** Asks the server again for the call going on in the group [groupId] (the group chat shows it). */
    fun refreshActive(groupId: String) {
        val repo = repository ?: return
        scope.launch { refreshActiveGroupCall(repo, groupId) }
    }

    /** Keeps [call] as the group's call going on; an ended one (or null) leaves none. Called on the main thread. */
    fun putActiveSnapshot(groupId: String, call: WebRtcGroupCall?) {
        // A call whose status is "ended" is stored as null, just like no call.
        _activeCalls.update { it + (groupId to call?.takeIf { c -> c.status != "ended" }) }
    }

    internal fun applySpeaker() = link.setSpeakerphone(_ui.value.speakerOn)

    internal fun toast(msg: String) = link.toast(msg)

    internal fun sendWebrtc(payload: JSONObject) = link.sendWebrtc(payload)

    /**
     * Signals of the realtime socket, on the main thread: the group_* events of the calls in this
     * user's groups, and the mesh's offer/answer/ice from each member ([fromUserId]). Frames of 1:1
     * calls name other calls and are left to WebRtcCallManager.
     */
    internal fun onSignal(type: String, payload: JSONObject) {
        val action = payload.optString("action")
        // Frames without a callId are dropped entirely.
        val callId = payload.optString("callId").takeIf { it.isNotBlank() } ?: return
        val from = payload.optString("fromUserId")
        // A call object is decoded only for group_ actions; offer, answer and ice frames never
        // change the snapshot.
        val call = payload.optJSONObject("call")?.takeIf { action.startsWith("group_") }
            ?.let { runCatching { json.decodeFromString(WebRtcGroupCall.serializer(), it.toString()) }.getOrNull() }
        // Each group event updates that group's snapshot, even for a call other than the current
        // one.
        call?.groupId?.let { putActiveSnapshot(it, call) }
        Log.i("WebRtcGroup", "← $type $action $callId")
        if (action == "group_invite") {
            if (call != null) onInvite(call)
            return
        }
        // Past this point only frames for the current call, while it is live, are handled.
        if (callId != _ui.value.callId || !isInCall()) return
        when (action) {
            "group_joined", "group_left", "group_rejected" -> {
                call?.let { applyCall(it) }
                // On left or rejected, the peer connection to that member is closed; on joined,
                // nothing is closed here, because the newcomer sends the offer.
                if (action != "group_joined") engine?.closePeer(from)
            }
            "group_ended" -> endSession("通话已结束")
            "offer", "answer" -> {
                val sdp = payload.optJSONObject("sdp")?.optString("sdp") ?: return
                // Only an offer asks the engine to create an answer; an answer just completes this
                // side's earlier offer.
                engine?.setRemoteDescription(from, action, sdp, createAnswerIfOffer = action == "offer")
            }
            "ice" -> {
                val c = payload.optJSONObject("candidate") ?: return
                // A missing sdpMid becomes "0" and a missing sdpMLineIndex becomes 0.
                val candidate = IceCandidate(c.optString("sdpMid", "0"), c.optInt("sdpMLineIndex", 0), c.optString("candidate"))
                engine?.addIceCandidate(from, candidate)
            }
        }
    }

    /** Ends the call here: the ringing and the media stop, and the screen shows the end. */
    internal fun endSession(reason: String) {
        // Idempotent: after the first call the phase is Ended, so repeats return here.
        if (!isInCall()) return
        Log.i("WebRtcGroup", "end ${_ui.value.callId}: $reason")
        link.stopRinging()
        // The engine is cleared first and disposed on the IO scope, so the main thread is not
        // blocked and a new call can create a fresh engine.
        engine?.let { eng ->
            engine = null
            scope.launch { eng.dispose() }
        }
        mediaStarted = false
        clientCallId = null
        link.endCallAudio()
        // callId, groupId and participants are kept so the screen can still show the ended call.
        _ui.update { it.copy(phase = Phase.Ended) }
        toast(reason)
    }

    /** Ends the call here after telling the server ([step]), then reads the group's call again. */
    private fun finish(reason: String, step: suspend WebRtcRepository.(String) -> Unit) {
        // The state is captured before endSession runs. The server request is fire-and-forget with
        // its failure ignored, so the local end happens at once whatever the server answers.
        val ui = _ui.value
        val repo = repository
        if (ui.callId != null && repo != null) {
            scope.launch {
                runCatching { repo.step(ui.callId) }
                ui.groupId?.let { refreshActiveGroupCall(repo, it) }
            }
        }
        endSession(reason)
    }

    private fun onInvite(call: WebRtcGroupCall) {
        // A repeated invite for the current call is ignored.
        if (call.callId == null || _ui.value.callId == call.callId) return
        // Busy: the new call does not ring; it stays joinable from its group's chat.
        if (isInCall() || WebRtcCallManager.isInCall()) return
        // Nothing rings before bind has supplied an app context.
        val ctx = link.appContext ?: return
        isHost = false
        _ui.value = UiState(phase = Phase.Incoming)
        applyCall(call)
        val ui = _ui.value
        link.ringIncoming(ctx, ui.hostName ?: "群通话", if (ui.isVideo) "邀请你加入群视频通话" else "邀请你加入群语音通话")
        startRingTimeout()
    }

    /** Joins the call ringing here: local media starts, and once in, this side offers to each member already in the call. */
    private fun joinCurrent(context: Context) {
        val ui = _ui.value
        val callId = ui.callId ?: return
        // Only a call in Incoming can be joined, so a second tap after the switch to Outgoing does
        // nothing.
        if (ui.phase != Phase.Incoming) return
        link.stopRinging()
        _ui.value = ui.copy(phase = Phase.Outgoing, speakerOn = ui.isVideo)
        startEngine(context)
        // The ring timer restarts here, so a member whose media does not connect in time is ended
        // by ringTimeout.
        startRingTimeout()
        scope.launch {
            runCatching { repository!!.joinGroupCall(callId) }.fold(
                onSuccess = { call ->
                    mainHandler.post {
                        // The reply is ignored if the call changed or ended while the join was in
                        // flight.
                        if (_ui.value.callId != callId || !isInCall()) return@post
                        applyCall(call)
                        val me = link.realtime?.authedUserId
                        // This newcomer offers to every member the server lists as joined, except
                        // itself.
                        call.joinedUserIds.filter { it != me }.forEach { engine?.ensurePeer(it, createOffer = true) }
                    }
                },
                onFailure = { e ->
                    mainHandler.post { if (_ui.value.callId == callId) endSession(e.message ?: "加入群通话失败") }
                },
            )
        }
    }

    /** The server's view of the call: its id, kind and members; a member's media connection is kept. */
    private fun applyCall(call: WebRtcGroupCall) {
        val me = link.realtime?.authedUserId
        // Media connections are known only locally, so they are carried over from the previous
        // participant list.
        val connected = _ui.value.participants.filter { it.mediaConnected }.map { it.userId }.toSet()
        val participants = call.participants.map { p ->
            Participant(
                userId = p.userId,
                name = p.name,
                avatar = p.avatar,
                role = p.role,
                status = p.status,
                isSelf = p.userId == me,
                isHost = p.isHost || p.userId == call.hostId,
                mediaConnected = p.status == "joined" && p.userId in connected,
            )
        }
        // Null fields in the server's call keep their earlier values; e.g. an event whose callType
        // is null leaves isVideo as it was.
        _ui.update {
            it.copy(
                callId = call.callId ?: it.callId,
                groupId = call.groupId ?: it.groupId,
                isVideo = call.callType?.let { t -> t == "video" } ?: it.isVideo,
                participants = participants,
                isHost = isHost,
                hostName = participants.find { p -> p.isHost }?.name ?: it.hostName,
            )
        }
    }

    private fun startEngine(context: Context) {
        if (engine != null) return
        val eng = WebRtcMeshEngine(
            context,
            WebRtcEngine.iceServersFromConfig(config ?: WebRtcConfig()),
            _ui.value.isVideo,
            MeshListener(),
        )
        engine = eng
        link.startCallAudio()
        // Only local media starts here; peer connections come later from ensurePeer or a received
        // offer.
        eng.startLocalOnly()
    }

    /**
     * The config is read when the timer starts, not when this line runs, so a config loaded
     * meanwhile is used.
     */
    private fun startRingTimeout() = link.startRingTimeout({ config }) { ringTimeout(it) }

    private suspend fun refreshConfig(repo: WebRtcRepository) {
        runCatching { repo.getConfig() }
            .onSuccess { cfg ->
                config = cfg
                _groupEnabled.value = cfg.enabled && cfg.groupCallEnabled
                Log.i("WebRtcGroup", "config group=${cfg.groupCallEnabled} max=${cfg.maxGroupMembers} ice=${cfg.iceServers.size}")
            }
            .onFailure { e -> Log.w("WebRtcGroup", "config fail: ${e.message}") }
    }

    private suspend fun ringTimeout(sec: Int) {
        // A timeout of 30 seconds from the config becomes a delay of 30000 ms.
        delay(sec * 1000L)
        val phase = _ui.value.phase
        // If a peer has connected (InCall), or the call has ended, the timeout does nothing.
        if (phase != Phase.Outgoing && phase != Phase.Incoming) return
        Log.i("WebRtcGroup", "local ring timeout")
        // Only a non-host is ended by the timeout; a host keeps waiting.
        if (!isHost) mainHandler.post { endSession("未接听") }
    }

    private suspend fun fetchActiveGroupCallOrNull(repo: WebRtcRepository, gid: String): WebRtcGroupCall? =
        runCatching { repo.getActiveGroupCall(gid) }.getOrNull()

    /**
     * Unlike the fetch above, this one always writes the result, so a failed fetch marks the group
     * as having no call.
     */
    private suspend fun refreshActiveGroupCall(repo: WebRtcRepository, gid: String) {
        val data = runCatching { repo.getActiveGroupCall(gid) }.getOrNull()
        // putActiveSnapshot expects the main thread.
        withContext(Dispatchers.Main.immediate) {
            putActiveSnapshot(gid, data)
        }
    }

    private suspend fun bindEvents(realtimeClient: RealtimeClient) {
        // This suspends for as long as the realtime event flow runs.
        realtimeClient.events.collect(RealtimeEventCollector)
    }

    /** 连接 RealtimeClient 信令事件 */
    private object RealtimeEventCollector : FlowCollector<JSONObject> {
        override suspend fun emit(value: JSONObject) {
            when (value.optString("type")) {
                "webrtc", "webrtc_ack" -> {
                    val p = value.optJSONObject("payload") ?: return
                    // The type is passed along so that both webrtc and webrtc_ack frames reach
                    // onSignal.
                    mainHandler.post { onSignal(value.optString("type"), p) }
                }
                "error" -> {
                    // 仅在通话中提示错误
                    val msg = value.optJSONObject("payload")?.optString("message")
                    if (!msg.isNullOrBlank() && isInCall()) {
                        mainHandler.post {
                            _ui.update { it.copy(error = msg) }
                            toast(msg)
                        }
                    }
                }
            }
        }
    }

    private class MeshListener : WebRtcMeshEngine.Listener {
        override fun onLocalSdp(peerUserId: String, type: String, sdp: String) {
            // SDP produced before a callId is known is not sent.
            val callId = _ui.value.callId ?: return
            sendWebrtc(
                JSONObject()
                    .put("action", type.lowercase())
                    .put("callId", callId)
                    .put("peerUserId", peerUserId)
                    .put("sdp", JSONObject().put("type", type.lowercase()).put("sdp", sdp)),
            )
        }

        override fun onIceCandidate(peerUserId: String, candidate: IceCandidate) {
            val callId = _ui.value.callId ?: return
            sendWebrtc(
                JSONObject()
                    .put("action", "ice")
                    .put("callId", callId)
                    .put("peerUserId", peerUserId)
                    .put(
                        "candidate",
                        JSONObject()
                            .put("candidate", candidate.sdp)
                            .put("sdpMid", candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex),
                    ),
            )
        }

        override fun onPeerConnected(peerUserId: String) {
            // The first connected peer moves the call to InCall and stamps connectedAtMs; later
            // peers keep that first time.
            mainHandler.post {
                if (!isInCall()) return@post
                _ui.update {
                    it.copy(
                        phase = Phase.InCall,
                        connectedAtMs = it.connectedAtMs ?: System.currentTimeMillis(),
                        participants = it.participants.map { p ->
                            if (p.userId == peerUserId) p.copy(mediaConnected = true) else p
                        },
                    )
                }
            }
        }

        override fun onPeerFailed(peerUserId: String) {
            // A failed peer is only logged; its participant entry and the call stay as they are.
            Log.w("WebRtcGroup", "peer failed $peerUserId")
        }

        override fun onRemoteVideoTrack(peerUserId: String) {
            // 远端视频轨道变化时递增 epoch
            mainHandler.post {
                _ui.update { it.copy(remoteVideoEpoch = it.remoteVideoEpoch + 1) }
            }
        }

        override fun onLocalReady() {
            mediaStarted = true
            // The speaker setting is applied once local media is up, so a choice made before that
            // takes effect now.
            applySpeaker()
        }

        override fun onError(message: String) {
            // The error stays in the state until a new call replaces it, and it is also shown as a
            // toast.
            mainHandler.post {
                _ui.update { it.copy(error = message) }
                toast(message)
            }
        }
    }
}
