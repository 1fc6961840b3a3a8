// Part of the stand-in for the app's backend (StubServer.kt): the operator entry under /stub that plays the other side.
package stubserver

import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** POST /stub/...: the operator entry that plays the other side (no token; the stand-in listens on loopback only). */
internal fun StubServer.operatorRoutes() {
    fun firstClient() = users.values.first { it.s("role") == "client" }
    fun Ctx.pending(): Rec = pendings[str("pendingId")] ?: notFound("会话")
    fun Ctx.project(): Rec = projects[str("projectId")] ?: notFound("项目")
    fun Ctx.csSays(content: Rec, extra: Rec = rec()): Rec {
        val pd = pending()
        return post("p:" + pd.s("pendingId"), user(pd.s("csId")), JsonObject(content), null, null, extra)
    }

    op("cs-message") { csSays(rec("kind" to "text", "text" to str("text"))) }
    op("spec-card") {
        // the ProjectSpec fields as given: projectName, category, budget, level, estimatedPrice, estimatedDuration, requirementsMd
        val spec = body.copy().apply { remove("pendingId") }
        pending()["estimate"] = str("estimatedPrice").also { str("projectName") }
        csSays(spec.copy("kind" to "spec"), rec("spec" to spec))
    }
    op("case-card") {
        val tag = str("tag")
        val list = seed.a("cases").map { it.jsonObject }.filter { it.s("tag") == tag }.ifEmpty { throw Fail(404, "没有该标签的案例") }
        csSays(rec("kind" to "development-case-card", "title" to (body.s("title") ?: "开发案例"), "tag" to tag, "total" to list.size,
            "cases" to list.take(4).map { rec("caseId" to it.s("id"), "cardTitle" to it.s("cardTitle"), "coverUrl" to it.s("coverUrl")) }))
    }
    op("progress-report") {
        val pr = project()
        val r = rec("reportId" to newId("r"), "date" to LocalDate.now().toString(), "summary" to str("summary"),
            "screenshots" to (body["screenshots"] ?: JsonArray(emptyList())), "reviewStatus" to "pending", "confirmed" to false, "createdAt" to now())
        reports.getOrPut(pr.s("projectId")!!) { mutableListOf() } += r
        body.d("progress")?.let { pr["progress"] = it }
        // the developer posts the report in the project's group, where the client reviews it
        post("g:" + pr.s("groupId"), user(pr.s("developerId")), JsonObject(r.copy("kind" to "progress-report")), null, null)
        groupChanged(pr.s("groupId"))
        r
    }
    op("developer-message") {
        // any content the app sends: {kind: "text", text} or {kind: "image"|"video"|"file", src, name?, mime?, size?}
        val pr = project()
        post("g:" + pr.s("groupId"), user(pr.s("developerId")), body.o("content")?.takeIf { it.s("kind") != null } ?: throw Fail(422, "缺少参数 content"), null, null)
    }
    op("completion-request") {
        val pr = project()
        pr["completionRequestedAt"] = now()
        groupChanged(pr.s("groupId"))
        projectView(pr)
    }
    op("call") {
        startCall(user(str("fromUserId")), JsonObject(rec("peerUserId" to (body.s("toUserId") ?: firstClient().uid), "callType" to (body.s("callType") ?: "audio"),
            "groupId" to body.s("groupId"), "pendingId" to body.s("pendingId")))).also { operatorCalls[it.s("callId")!!] = it.s("callerId")!! }
    }
    fun Ctx.call(): Rec {
        endUnansweredCalls()
        return calls[str("callId")] ?: notFound("通话")
    }
    op("answer-call") {
        val c = call()
        operatorCalls[c.s("callId")!!] = c.s("calleeId")!!
        callStep(c, c.s("calleeId")!!, "accept")
    }
    op("hangup-call") {
        val c = call()
        val uid = operatorCalls[c.s("callId")] ?: throw Fail(409, "该通话不由替身接听")
        callStep(c, uid, if (c.status != "ringing") "hangup" else if (uid == c.s("callerId")) "cancel" else "reject")
    }
    op("group-call-start") {
        startGroupCall(user(str("fromUserId")), JsonObject(body + ("callType" to JsonPrimitive(body.s("callType") ?: "audio"))))
            .also { operatorMembers += it.s("callId")!! to it.s("hostId")!! }
    }
    for (action in listOf("join", "leave", "reject", "end")) op("group-call-$action") {
        val c = groupCalls[str("callId")] ?: notFound("通话")
        val uid = user(str("userId")).uid
        operatorMembers += c.s("callId")!! to uid
        groupCallStep(c, uid, action)
    }
    op("real-name") {
        val r = realNameRequests[str("requestId")] ?: notFound("认证请求")
        if (r.status != "pending") throw Fail(409, "该请求已处理")
        val u = user(r.s("userId"))
        if (body.b("approve") ?: throw Fail(422, "缺少参数 approve")) {
            r["status"] = "verified"; r["verifiedAt"] = now()
            u["realNameVerified"] = true; u["realName"] = r.s("realName"); u["idNumber"] = r.s("idNumber"); u["realNameVerifiedAt"] = r.s("verifiedAt")
        } else {
            r["status"] = "rejected"; r["rejectedReason"] = body.s("reason") ?: "身份信息不一致"
        }
        r
    }
    op("wechat-code") {
        val openId = if (body.b("bound") == true) firstClient().s("wechatOpenId")!! else newId("wx_")
        val code = token("wxc_")
        wechatCodes[code] = openId
        rec("code" to code, "openId" to openId)
    }
    op("one-click-token") {
        val t = token("oc_")
        oneClickTokens[t] = body.s("phone") ?: firstClient().s("phone")!!
        rec("token" to t)
    }
    op("expire-tokens") { expireTokens(body.s("userId"), body.b("refresh") == true); null }
}
