// Part of the stand-in for the app's backend (StubServer.kt): its 1:1 and group call routes and signalling.
package stubserver

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject

private fun StubServer.secondsSince(at: String?) = at?.let { Duration.between(Instant.parse(it), Instant.parse(now())).seconds } ?: 0

private fun callType(body: JsonObject) = body.s("callType")?.takeIf { it == "audio" || it == "video" } ?: throw Fail(422, "callType 须为 audio 或 video")

/** Starts a 1:1 call and rings the peer with a `webrtc` frame {action:"invite", callId, call}. */
internal fun StubServer.startCall(caller: Rec, body: JsonObject): Rec {
    val peer = user(body.s("peerUserId"))
    if (peer.uid == caller.uid) throw Fail(422, "不能呼叫自己")
    val c = rec("callId" to newId("c"), "callType" to callType(body), "status" to "ringing", "callerId" to caller.uid, "calleeId" to peer.uid,
        "callerName" to caller.s("name"), "callerAvatar" to caller.s("avatar"), "callerRole" to caller.s("role"),
        "calleeName" to peer.s("name"), "calleeAvatar" to peer.s("avatar"), "calleeRole" to peer.s("role"),
        "groupId" to body.s("groupId"), "pendingId" to body.s("pendingId"), "clientCallId" to body.s("clientCallId"), "createdAt" to now())
    calls[c.s("callId")!!] = c
    push(peer.uid, "webrtc", rec("action" to "invite", "callId" to c.s("callId"), "fromUserId" to caller.uid, "call" to c))
    return c
}

/** Relays offer/answer/ice to the peer named in the frame, or else to the call's other parties, adding fromUserId. */
internal fun StubServer.relaySignal(from: String, p: JsonObject) {
    val callId = p.need("callId")
    val parties = calls[callId]?.let { listOf(it.s("callerId")!!, it.s("calleeId")!!) }
        ?: groupCallParts[callId]?.values?.filter { it.status == "joined" }?.map { it.uid } ?: notFound("通话")
    if (from !in parties) throw Fail(403, "不在该通话中")
    (p.s("peerUserId")?.let { listOf(it).filter { t -> t in parties } } ?: (parties - from)).forEach {
        // the side the operator plays answers an offer itself
        if (played(callId, it)) { if (p.s("action") == "offer") playMedia(callId, it, from, "answer", mediaKinds(p.o("sdp")?.s("sdp"))) }
        else push(it, "webrtc", p.copy("fromUserId" to from))
    }
}

private fun mediaKinds(sdp: String?) = sdp.orEmpty().lines().filter { it.startsWith("m=") }.map { it.drop(2).substringBefore(' ') }

/**
 * The media side of a call party the operator plays ([operatorCalls]): an offer or answer of the
 * given media, in the shape a WebRTC peer writes it, and one host candidate, pushed to [to] as
 * `webrtc` frames from [from].
 */
private fun StubServer.playMedia(callId: String, from: String, to: String, type: String, kinds: List<String>) {
    val (ufrag, pwd) = token("").let { it.take(8) to it.takeLast(22) }
    val sdp = buildString {
        append("v=0\r\no=- ${newId("")} 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE ${kinds.indices.joinToString(" ")}\r\n")
        kinds.forEachIndexed { i, kind ->
            val (pt, codec) = if (kind == "video") "96" to "VP8/90000" else "111" to "opus/48000/2"
            append("m=$kind 9 UDP/TLS/RTP/SAVPF $pt\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\n")
            append("a=setup:${if (type == "offer") "actpass" else "active"}\r\na=mid:$i\r\na=sendrecv\r\na=rtcp-mux\r\na=rtpmap:$pt $codec\r\n")
        }
    }
    push(to, "webrtc", rec("action" to type, "callId" to callId, "fromUserId" to from, "sdp" to rec("type" to type, "sdp" to sdp)))
    push(to, "webrtc", rec("action" to "ice", "callId" to callId, "fromUserId" to from,
        "candidate" to rec("candidate" to "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0 ufrag $ufrag", "sdpMid" to "0", "sdpMLineIndex" to 0)))
}

// action -> who may ask (caller, callee or either), the states it leaves, the new state, the frame the other party gets
private val callSteps = mapOf(
    "accept" to "calleeId ringing accepted accepted", "reject" to "calleeId ringing rejected rejected",
    "cancel" to "callerId ringing cancelled cancelled", "connected" to "- accepted,connected connected -",
    "hangup" to "- accepted,connected ended hangup", "fail" to "- ringing,accepted,connected failed failed",
)

/** [uid] takes a step of the 1:1 call [c]: its state changes and the other party hears of it; a call the operator placed offers its media once accepted. */
internal fun StubServer.callStep(c: Rec, uid: String, action: String, reason: String? = null): Rec {
    val (who, from, status, frame) = callSteps[action]?.split(' ') ?: notFound("接口")
    if (who != "-" && c.s(who) != uid) throw Fail(403, "无权操作该通话")
    if (c.status !in from.split(',')) throw Fail(409, "通话状态不允许此操作")
    c["status"] = status
    when (status) {
        "accepted" -> c["acceptedAt"] = now()
        "connected" -> c["connectedAt"] = now()
        else -> { c["endedAt"] = now(); c["endReason"] = reason ?: status; c["durationSec"] = secondsSince(c.s("connectedAt")) }
    }
    val other = if (c.s("callerId") == uid) c.s("calleeId")!! else c.s("callerId")!!
    if (frame != "-") push(other, "webrtc", rec("action" to frame, "callId" to c.s("callId"), "fromUserId" to uid, "call" to c))
    if (status == "accepted" && operatorCalls[c.s("callId")] == other) {
        playMedia(c.s("callId")!!, other, uid, "offer", if (c.s("callType") == "video") listOf("audio", "video") else listOf("audio"))
    }
    return c
}

/** A 1:1 call still ringing past the backend's ring time (webrtcConfig.ringTimeoutSeconds) is over: missed. */
internal fun StubServer.endUnansweredCalls() {
    val ring = seed.o("webrtcConfig")?.s("ringTimeoutSeconds")?.toLong() ?: return
    calls.values.filter { it.status == "ringing" && secondsSince(it.s("createdAt")) > ring }
        .forEach { it["status"] = "missed"; it["endedAt"] = now(); it["endReason"] = "missed"; it["durationSec"] = 0 }
}

/** webrtc/...: 1:1 calls and group (mesh) calls; every change is pushed to the other parties as a `webrtc` frame. */
internal fun StubServer.callRoutes() {
    val config = seed.o("webrtcConfig") ?: JsonObject(emptyMap())

    fun Ctx.myCall(): Rec = calls[p["id"]]?.takeIf { me.uid == it.s("callerId") || me.uid == it.s("calleeId") } ?: notFound("通话")

    on("GET", "webrtc/config") { me; config }
    on("POST", "webrtc/calls") { startCall(me, body) }
    on("GET", "webrtc/calls/active") { endUnansweredCalls(); calls.values.lastOrNull { it.status in listOf("ringing", "accepted", "connected") && me.uid in listOf(it.s("callerId"), it.s("calleeId")) } }
    on("GET", "webrtc/calls/:id") { myCall() }
    on("POST", "webrtc/calls/:id/signal") { relaySignal(me.uid, JsonObject(body.copy("callId" to myCall().s("callId")))); null }
    on("POST", "webrtc/calls/:id/:action") { callStep(myCall(), me.uid, p["action"]!!, body.s("reason")) }

    on("GET", "webrtc/groups/:gid/call") { activeGroupCall(p["gid"]!!, me.uid) }
    on("GET", "webrtc/group-calls/active") { activeGroupCall(q("groupId") ?: throw Fail(422, "缺少参数 groupId"), me.uid) }
    on("POST", "webrtc/group-calls") { startGroupCall(me, body) }
    on("POST", "webrtc/group-calls/:id/:action") { groupCallStep(groupCalls[p["id"]] ?: notFound("通话"), me.uid, p["action"]!!) }
}

private val live = listOf("ringing", "active")

private val StubServer.maxMembers get() = seed.o("webrtcConfig")?.s("maxGroupMembers")?.toInt() ?: 6

/** A group call as [uid] sees it: its participants, who has joined, and whether [uid] can join. */
private fun StubServer.view(c: Rec, uid: String): Rec {
    val parts = groupCallParts[c.s("callId")]!!
    val joined = parts.values.filter { it.status == "joined" }.map { it.uid }
    val mine = parts[uid]?.status
    return c.copy("participants" to parts.values.toList(), "joinedUserIds" to joined, "joinedCount" to joined.size, "myStatus" to mine,
        "canJoin" to (c.status in live && mine != null && mine != "joined" && joined.size < maxMembers))
}

private fun StubServer.tell(c: Rec, from: String, action: String) = groupCallParts[c.s("callId")]!!.keys.filter { it != from }.forEach {
    push(it, "webrtc", rec("action" to action, "callId" to c.s("callId"), "groupId" to c.s("groupId"), "fromUserId" to from, "call" to view(c, it)))
}

private fun StubServer.end(c: Rec, reason: String) { c["status"] = "ended"; c["endedAt"] = now(); c["endReason"] = reason; c["durationSec"] = secondsSince(c.s("startedAt")) }

private fun StubServer.activeGroupCall(gid: String, uid: String): Rec? {
    conv("g:$gid", uid)
    return groupCalls.values.lastOrNull { it.s("groupId") == gid && it.status in live }?.let { view(it, uid) }
}

/** [host] starts a call in its group (or gets the one going on there); the other members hear group_invite. */
internal fun StubServer.startGroupCall(host: Rec, body: JsonObject): Rec {
    val gid = body.need("groupId")
    activeGroupCall(gid, host.uid)?.let { return it }
    val c = rec("kind" to "group", "callId" to newId("gc"), "groupId" to gid, "callType" to callType(body), "status" to "ringing", "hostId" to host.uid,
        "topology" to "mesh", "maxMembers" to maxMembers, "clientCallId" to body.s("clientCallId"), "createdAt" to now())
    groupCalls[c.s("callId")!!] = c
    groupCallParts[c.s("callId")!!] = LinkedHashMap(memberViews(groups[gid]).associate {
        val isHost = it.uid == host.uid
        it.uid to it.copy("status" to if (isHost) "joined" else "invited", "isHost" to isHost, "joinedAt" to if (isHost) now() else null)
    })
    tell(c, host.uid, "group_invite")
    return view(c, host.uid)
}

/**
 * [uid] joins, leaves, rejects (an invitee) or ends (the host) the group call [c]; the others hear group_joined, group_left,
 * group_rejected or group_ended. A member the operator plays offers its media to the members in the call once it joins.
 */
internal fun StubServer.groupCallStep(c: Rec, uid: String, action: String): Rec {
    if (c.status !in live) notFound("进行中的通话")
    val parts = groupCallParts[c.s("callId")]!!.values
    val part = groupCallParts[c.s("callId")]!![uid] ?: throw Fail(403, "不在该通话中")
    val event = mapOf("join" to "group_joined", "leave" to "group_left", "reject" to "group_rejected", "end" to "group_ended")[action] ?: notFound("接口")
    when (action) {
        "join" -> { part["status"] = "joined"; part["joinedAt"] = now(); if (c.status == "ringing") { c["status"] = "active"; c["startedAt"] = now() } }
        "leave" -> { part["status"] = "left"; if (parts.none { it.status == "joined" }) end(c, "empty") }
        "reject" -> {
            if (part.status != "invited") throw Fail(409, "当前状态不可拒绝")
            part["status"] = "rejected"
            if (parts.none { it.status == "invited" } && parts.count { it.status == "joined" } < 2) end(c, "no_answer")
        }
        else -> if (c.s("hostId") == uid) end(c, "host_ended") else throw Fail(403, "只有发起人可以结束通话")
    }
    tell(c, uid, if (c.status == "ended") "group_ended" else event)
    if (action == "join" && played(c.s("callId")!!, uid)) {
        val kinds = if (c.s("callType") == "video") listOf("audio", "video") else listOf("audio")
        parts.filter { it.status == "joined" && !played(c.s("callId")!!, it.uid) }.forEach { playMedia(c.s("callId")!!, uid, it.uid, "offer", kinds) }
    }
    return view(c, uid)
}

/** Whether the operator plays [uid] in the call [callId] (a 1:1 party it placed or answered, or a group member it started or joined as). */
private fun StubServer.played(callId: String, uid: String) = operatorCalls[callId] == uid || (callId to uid) in operatorMembers
