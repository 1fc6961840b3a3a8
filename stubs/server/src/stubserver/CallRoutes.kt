package stubserver

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject

private fun StubServer.secondsSince(at: String?) = at?.let { Duration.between(Instant.parse(it), Instant.parse(now())).seconds.toInt() }

/** Starts a 1:1 call and rings the peer with a `webrtc` frame {action:"invite", callId, call}. */
internal fun StubServer.startCall(caller: Rec, body: JsonObject): Rec {
    val peer = user(body.s("peerUserId"))
    if (peer.uid == caller.uid) throw Fail(422, "不能呼叫自己")
    val callType = body.s("callType")?.takeIf { it == "audio" || it == "video" } ?: throw Fail(422, "callType 须为 audio 或 video")
    val id = newId("c")
    val c = rec("callId" to id, "callType" to callType, "status" to "ringing", "callerId" to caller.uid, "calleeId" to peer.uid,
        "callerName" to caller.s("name"), "callerAvatar" to caller.s("avatar"), "callerRole" to caller.s("role"),
        "calleeName" to peer.s("name"), "calleeAvatar" to peer.s("avatar"), "calleeRole" to peer.s("role"),
        "groupId" to body.s("groupId"), "pendingId" to body.s("pendingId"), "clientCallId" to body.s("clientCallId"), "createdAt" to now())
    calls[id] = c
    push(peer.uid, "webrtc", rec("action" to "invite", "callId" to id, "fromUserId" to caller.uid, "call" to c))
    return c
}

/** Relays offer/answer/ice to the peer named in the frame, or else to the call's other parties, adding fromUserId. */
internal fun StubServer.relaySignal(from: String, p: JsonObject) {
    val callId = p.s("callId") ?: throw Fail(400, "缺少 callId")
    val parties = calls[callId]?.let { listOf(it.s("callerId")!!, it.s("calleeId")!!) }
        ?: groupCallParts[callId]?.values?.filter { it.s("status") == "joined" }?.map { it.uid }
        ?: throw Fail(404, "通话不存在")
    if (from !in parties) throw Fail(403, "不在该通话中")
    val targets = p.s("peerUserId")?.let { listOf(it).filter { t -> t in parties } } ?: (parties - from)
    targets.forEach { push(it, "webrtc", p.copy("fromUserId" to from)) }
}

/** webrtc/...: 1:1 calls and group (mesh) calls; every state change is pushed to the other parties over the websocket. */
internal fun StubServer.callRoutes() {
    val config = seedData.o("webrtcConfig") ?: JsonObject(emptyMap())
    val maxMembers = config.s("maxGroupMembers")?.toInt() ?: 6
    val live = listOf("ringing", "active")

    fun Ctx.myCall(): Rec = calls[p["id"]]?.takeIf { me.uid == it.s("callerId") || me.uid == it.s("calleeId") } ?: throw Fail(404, "通话不存在")

    fun Ctx.change(who: String?, from: List<String>, status: String, action: String?): Rec {
        val c = myCall()
        val uid = me.uid
        if (who != null && c.s(who) != uid) throw Fail(403, "无权操作该通话")
        if (c.s("status") !in from) throw Fail(409, "通话状态不允许此操作")
        c["status"] = status
        when (status) {
            "accepted" -> c["acceptedAt"] = now()
            "connected" -> c["connectedAt"] = now()
            else -> { c["endedAt"] = now(); c["endReason"] = body.s("reason") ?: status; c["durationSec"] = secondsSince(c.s("connectedAt")) ?: 0 }
        }
        val other = if (c.s("callerId") == uid) c.s("calleeId")!! else c.s("callerId")!!
        if (action != null) push(other, "webrtc", rec("action" to action, "callId" to c.s("callId"), "fromUserId" to uid, "call" to c))
        return c
    }

    on("GET", "webrtc/config") { me; config }
    on("POST", "webrtc/calls") { startCall(me, body) }
    on("GET", "webrtc/calls/active") { val uid = me.uid; calls.values.lastOrNull { it.s("status") in listOf("ringing", "accepted", "connected") && uid in listOf(it.s("callerId"), it.s("calleeId")) } }
    on("GET", "webrtc/calls/:id") { myCall() }
    on("POST", "webrtc/calls/:id/accept") { change("calleeId", listOf("ringing"), "accepted", "accepted") }
    on("POST", "webrtc/calls/:id/reject") { change("calleeId", listOf("ringing"), "rejected", "rejected") }
    on("POST", "webrtc/calls/:id/cancel") { change("callerId", listOf("ringing"), "cancelled", "cancelled") }
    on("POST", "webrtc/calls/:id/connected") { change(null, listOf("accepted", "connected"), "connected", null) }
    on("POST", "webrtc/calls/:id/hangup") { change(null, listOf("accepted", "connected"), "ended", "hangup") }
    on("POST", "webrtc/calls/:id/fail") { change(null, listOf("ringing", "accepted", "connected"), "failed", "failed") }
    on("POST", "webrtc/calls/:id/signal") { relaySignal(me.uid, body.copy("callId" to myCall().s("callId")).let(::JsonObject)); null }

    fun view(c: Rec, uid: String): Rec {
        val parts = groupCallParts[c.s("callId")]!!
        val joined = parts.values.filter { it.s("status") == "joined" }.map { it.uid }
        val mine = parts[uid]?.s("status")
        return c.copy("participants" to parts.values.toList(), "joinedUserIds" to joined, "joinedCount" to joined.size, "myStatus" to mine,
            "canJoin" to (c.s("status") in live && mine != null && mine != "joined" && joined.size < maxMembers))
    }
    fun tell(c: Rec, from: String, action: String) = groupCallParts[c.s("callId")]!!.keys.filter { it != from }.forEach {
        push(it, "webrtc", rec("action" to action, "callId" to c.s("callId"), "groupId" to c.s("groupId"), "fromUserId" to from, "call" to view(c, it)))
    }
    fun end(c: Rec, reason: String) {
        c["status"] = "ended"; c["endedAt"] = now(); c["endReason"] = reason; c["durationSec"] = secondsSince(c.s("startedAt")) ?: 0
    }
    fun active(ctx: Ctx, gid: String): Rec? {
        conv("g:$gid", ctx.me.uid)
        return groupCalls.values.lastOrNull { it.s("groupId") == gid && it.s("status") in live }?.let { view(it, ctx.me.uid) }
    }
    fun Ctx.myGroupCall(): Pair<Rec, Rec> {
        val c = groupCalls[p["id"]] ?: throw Fail(404, "通话不存在")
        val part = groupCallParts[p["id"]]!![me.uid] ?: throw Fail(403, "不在该通话中")
        if (c.s("status") !in live) throw Fail(409, "通话已结束")
        return c to part
    }

    on("GET", "webrtc/groups/:gid/call") { active(this, p["gid"]!!) }
    on("GET", "webrtc/group-calls/active") { active(this, q("groupId") ?: throw Fail(422, "缺少参数 groupId")) }
    on("POST", "webrtc/group-calls") {
        val u = me
        val gid = str("groupId")
        active(this, gid)?.let { return@on it }
        val callType = body.s("callType")?.takeIf { it == "audio" || it == "video" } ?: throw Fail(422, "callType 须为 audio 或 video")
        val id = newId("gc")
        val c = rec("kind" to "group", "callId" to id, "groupId" to gid, "callType" to callType, "status" to "ringing", "hostId" to u.uid,
            "topology" to "mesh", "maxMembers" to maxMembers, "clientCallId" to body.s("clientCallId"), "createdAt" to now())
        groupCalls[id] = c
        groupCallParts[id] = LinkedHashMap(groups[gid]!!.a("memberIds").map { users[it.str()]!! }.associate {
            val host = it.uid == u.uid
            it.uid to rec("userId" to it.uid, "name" to it.s("name"), "avatar" to it.s("avatar"), "role" to it.s("role"),
                "status" to if (host) "joined" else "invited", "isHost" to host, "joinedAt" to if (host) now() else null)
        })
        tell(c, u.uid, "group_invite")
        view(c, u.uid)
    }
    on("POST", "webrtc/group-calls/:id/join") {
        val (c, part) = myGroupCall()
        part["status"] = "joined"; part["joinedAt"] = now()
        if (c.s("status") == "ringing") { c["status"] = "active"; c["startedAt"] = now() }
        tell(c, me.uid, "group_joined")
        view(c, me.uid)
    }
    on("POST", "webrtc/group-calls/:id/leave") {
        val (c, part) = myGroupCall()
        part["status"] = "left"
        if (groupCallParts[c.s("callId")]!!.values.none { it.s("status") == "joined" }) end(c, "empty")
        tell(c, me.uid, if (c.s("status") == "ended") "group_ended" else "group_left")
        view(c, me.uid)
    }
    on("POST", "webrtc/group-calls/:id/end") {
        val (c, _) = myGroupCall()
        if (c.s("hostId") != me.uid) throw Fail(403, "只有发起人可以结束通话")
        end(c, "host_ended")
        tell(c, me.uid, "group_ended")
        view(c, me.uid)
    }
    on("POST", "webrtc/group-calls/:id/reject") {
        val (c, part) = myGroupCall()
        if (part.s("status") != "invited") throw Fail(409, "当前状态不可拒绝")
        part["status"] = "rejected"
        val parts = groupCallParts[c.s("callId")]!!.values
        if (parts.none { it.s("status") == "invited" } && parts.count { it.s("status") == "joined" } < 2) end(c, "no_answer")
        tell(c, me.uid, if (c.s("status") == "ended") "group_ended" else "group_rejected")
        view(c, me.uid)
    }
}
