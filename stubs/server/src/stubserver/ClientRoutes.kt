// Part of the stand-in for the app's backend (StubServer.kt): its client routes (projects, chats, orders, uploads).
package stubserver

import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal fun StubServer.memberViews(g: Rec?) = g?.a("memberIds").orEmpty().map { user(it.str()) }
    .map { rec("userId" to it.uid, "name" to it.s("name"), "role" to it.s("role"), "avatar" to it.s("avatar")) }

internal fun StubServer.groupChanged(groupId: String?) = groups[groupId]?.a("memberIds")?.forEach { push(it.str(), "group_updated", rec("groupId" to groupId)) }

internal fun StubServer.projectView(p: Rec): Rec {
    val g = groups[p.s("groupId")]
    return p.copy("groupName" to g?.s("name"), "groupAvatar" to g?.s("avatar"), "members" to memberViews(g), "memberCount" to g?.a("memberIds")?.size,
        "developer" to users[p.s("developerId")]?.s("name"), "cs" to users[p.s("csId")]?.s("name"))
}

/** client/..., upload, config/..., development-cases: all need a Bearer token. */
internal fun StubServer.clientRoutes() {
    fun Ctx.myProject(): Rec = projects[p["id"]]?.takeIf { it.s("clientId") == me.uid } ?: notFound("项目")
    fun Ctx.myPending(): Rec = pendings[p["id"]]?.takeIf { it.s("clientId") == me.uid } ?: notFound("会话")
    fun Ctx.myOrder(): Rec = payments[p["id"]]?.takeIf { it.uid == me.uid } ?: notFound("订单")
    fun profile(u: Rec) = u.filterKeys { it in listOf("userId", "name", "phone", "email", "avatar", "creditScore", "registeredAt") }
        .copy("phoneVerified" to true, "realNameVerified" to (u.b("realNameVerified") == true))
    fun Ctx.refund(o: Rec): Rec {
        if (o.status != "paid") throw Fail(409, "订单未支付，无法退款")
        if (refunds.any { it.s("paymentOrderId") == o.s("paymentOrderId") && it.status !in listOf("rejected", "failed") }) throw Fail(409, "该订单已有退款申请")
        val amount = body.d("amount")?.takeIf { it > 0 && it <= (o.d("amount") ?: 0.0) } ?: throw Fail(422, "退款金额无效")
        val r = rec("refundId" to newId("rf"), "paymentOrderId" to o.s("paymentOrderId"), "projectId" to o.s("projectId"), "projectName" to o.s("projectName"),
            "clientId" to me.uid, "clientName" to me.s("name"), "amount" to amount, "reason" to str("reason"),
            "evidence" to (body["evidence"] ?: JsonArray(emptyList())), "status" to "pending_cs", "needsCsReview" to true, "createdAt" to now())
        refunds += r
        return r
    }
    val cases = seed.a("cases").map { it.jsonObject }
    val categories = seed.a("categories").map { it.jsonObject }

    on("GET", "config/:name") { me; seed.o("siteConfig")?.o(p["name"]!!)?.let { it.copy("fieldCount" to it.a("fields").size) } ?: notFound("配置") }
    on("POST", "upload") { me; upload(this) }

    on("GET", "client/profile") { profile(me) }
    on("PUT", "client/profile") {
        body.s("name")?.trim()?.let { if (it.isEmpty() || it.length > 20) throw Fail(422, "昵称需为 1-20 个字"); me["name"] = it }
        body.s("avatar")?.let { me["avatar"] = it.trim() }
        profile(me)
    }

    // Real-name checks: submitted here, decided by the operator entry (POST /stub/real-name).
    on("GET", "client/real-name") {
        rec("verified" to (me.b("realNameVerified") == true), "realName" to me.s("realName"), "idNumber" to me.s("idNumber"), "verifiedAt" to me.s("realNameVerifiedAt"))
    }
    on("POST", "client/real-name") {
        if (me.b("realNameVerified") == true) throw Fail(409, "已完成实名认证")
        val idNumber = str("idNumber").uppercase()
        if (!Regex("\\d{17}[\\dX]").matches(idNumber)) throw Fail(422, "身份证号格式不正确")
        val id = newId("rn")
        val r = rec("requestId" to id, "status" to "pending", "userId" to me.uid, "realName" to str("realName"), "idNumber" to idNumber,
            "qrCodeUrl" to "$origin/stub/real-name-page/$id", "expiresAt" to later(600))
        realNameRequests[id] = r
        println("[stand-in real-name] request $id of ${me.uid}: decide with POST /stub/real-name")
        r
    }
    on("GET", "client/real-name/status") { realNameRequests[q("requestId")]?.takeIf { it.uid == me.uid } ?: notFound("认证请求") }

    on("GET", "client/project-categories") { me; page(categories) }
    on("GET", "client/project-categories/:id") { me; categories.firstOrNull { it.s("id") == p["id"] } ?: notFound("分类") }

    on("GET", "client/projects") { page(projects.values.filter { it.s("clientId") == me.uid }.map { projectView(it) }) }
    on("GET", "client/projects/:id") { projectView(myProject()) }
    on("GET", "client/projects/:id/progress") {
        val list = reports[myProject().s("projectId")].orEmpty().sortedByDescending { it.s("createdAt") }
        page(list).copy("hasUploadedToday" to list.any { it.s("date") == LocalDate.now().toString() })
    }
    on("POST", "client/projects/:id/progress-review") {
        val pr = myProject()
        val r = reports[pr.s("projectId")]?.firstOrNull { it.s("reportId") == str("reportId") } ?: notFound("汇报")
        val confirmed = body.b("confirmed") ?: true
        val feedback = body.s("feedback")?.trim()?.takeIf { it.isNotEmpty() }
        if (!confirmed && feedback == null) throw Fail(422, "请填写反馈意见")
        r["clientFeedback"] = feedback; r["confirmed"] = confirmed; r["reviewStatus"] = if (confirmed) "confirmed" else "rejected"
        r["reviewedBy"] = me.uid; r["reviewedAt"] = now()
        val text = (if (confirmed) "已确认 " else "退回了 ") + r.s("date") + " 的进度汇报"
        post("g:" + pr.s("groupId"), me, JsonObject(rec("kind" to "progress-review", "reportId" to r.s("reportId"), "feedback" to feedback,
            "confirmed" to confirmed, "reviewStatus" to r["reviewStatus"], "reportDate" to r.s("date"), "text" to text).apply { if (feedback == null) remove("feedback") }), null, null)
        r
    }
    on("POST", "client/projects/:id/confirm-completion") {
        val pr = myProject()
        if (pr.s("completionRequestedAt") == null || pr.s("completionConfirmedAt") != null) throw Fail(409, "项目不在待验收状态")
        pr["completionConfirmedAt"] = now(); pr["status"] = "completed"; pr["progress"] = 100
        groupChanged(pr.s("groupId"))
        projectView(pr)
    }
    on("GET", "client/projects/:id/refund-request") { val id = myProject().s("projectId"); refunds.lastOrNull { it.s("projectId") == id } }
    on("POST", "client/projects/:id/refund-request") {
        val id = myProject().s("projectId")
        refund(payments.values.lastOrNull { it.s("projectId") == id && it.status == "paid" } ?: throw Fail(409, "该项目没有已支付的订单"))
    }

    on("GET", "client/groups") { page(groups.values.filter { g -> g.a("memberIds").any { it.str() == me.uid } }.map { groupView(it, me.uid) }) }
    on("GET", "client/groups/:id") { conv("g:" + p["id"], me.uid); groupView(groups[p["id"]]!!, me.uid) }
    for ((kind, prefix) in listOf("groups" to "g:", "pending" to "p:")) {
        on("GET", "client/$kind/:id/messages") { history(this, prefix + p["id"]) }
        on("POST", "client/$kind/:id/messages/:mid/recall") { recall(prefix + p["id"], p["mid"]!!, me.uid) }
        on("POST", "client/$kind/:id/read") { markRead(prefix + p["id"], me.uid, str("lastReadMessageId")); null }
        on("POST", "client/$kind/:id/call-records") { callRecord(this, prefix + p["id"]) }
    }

    // Pending sessions: a new one goes to the first customer-service agent at once.
    on("POST", "client/pending") {
        val pd = rec("pendingId" to newId("pd"), "intent" to str("intent"), "source" to (body.s("source") ?: "client_app"), "status" to "assigned",
            "clientId" to me.uid, "csId" to users.values.first { it.s("role") == "cs" }.uid, "createdAt" to now(), "updatedAt" to now(), "assignedAt" to now())
        pendings[pd.s("pendingId")!!] = pd
        println("[stand-in] new pending session ${pd.s("pendingId")}: ${pd.s("intent")}")
        pendingView(pd)
    }
    on("GET", "client/pending") { page(pendings.values.filter { it.s("clientId") == me.uid }.sortedByDescending { it.s("updatedAt") }.map { pendingView(it) }) }
    on("GET", "client/pending/:id") { pendingView(myPending()) }
    on("POST", "client/pending/:id/cancel") {
        val pd = myPending()
        if (pd.status in listOf("cancelled", "paid")) throw Fail(409, "当前状态不可取消")
        pd["status"] = "cancelled"; pd["cancelReason"] = body.s("reason"); pd["updatedAt"] = now()
        payments.values.filter { it.s("pendingId") == pd.s("pendingId") && it.status == "unpaid" }.forEach { it["status"] = "cancelled" }
        pendingView(pd)
    }
    /** The client accepts the last spec card of the session: an unpaid order for its price. */
    on("POST", "client/pending/:id/confirm-final") {
        val pd = myPending()
        payments[pd.s("paymentOrderId")]?.takeIf { it.status == "unpaid" }?.let { return@on it }
        if (pd.status in listOf("cancelled", "paid")) throw Fail(409, "当前状态不可确认")
        val spec = messages["p:" + pd.s("pendingId")].orEmpty().lastOrNull { it.o("content")?.s("kind") == "spec" }?.o("content") ?: throw Fail(409, "客服尚未发送需求卡片")
        val amount = Regex("\\d+(\\.\\d+)?").find(spec.s("estimatedPrice").orEmpty().replace(",", ""))?.value?.toDouble() ?: throw Fail(422, "需求卡片缺少报价")
        val o = rec("paymentOrderId" to newId("po"), "pendingId" to pd.s("pendingId"), "userId" to me.uid, "projectName" to spec.s("projectName"),
            "requirementsMd" to spec.s("requirementsMd"), "amount" to amount, "status" to "unpaid", "createdAt" to now(), "expiresAt" to later(86400))
        payments[o.s("paymentOrderId")!!] = o
        pd["paymentOrderId"] = o.s("paymentOrderId"); pd["status"] = "awaiting_payment"; pd["updatedAt"] = now()
        o
    }

    // Payments: `pay` answers how to pay but leaves the order unpaid; only tests mark orders paid.
    on("GET", "client/payment-methods") { me; rec("list" to seed.a("paymentMethods")) }
    on("GET", "client/payments") { page(payments.values.filter { it.uid == me.uid && (q("status") ?: it.status) == it.status }.reversed()) }
    on("GET", "client/payments/:id") { myOrder() }
    on("POST", "client/payments/:id/pay") {
        val o = myOrder()
        if (o.status != "unpaid") throw Fail(409, "订单状态不可支付")
        val m = seed.a("paymentMethods").map { it.jsonObject }.firstOrNull { it.s("method") == str("method") && it.b("enabled") != false } ?: throw Fail(422, "不支持的支付方式")
        val id = o.s("paymentOrderId")
        o["method"] = m.s("method"); o["provider"] = m.s("channel"); o["expiresAt"] = later(1800)
        if (m.s("method") == "bank") o["bankInfo"] = seed["bankInfo"] else { o["payUrl"] = "$origin/stub/pay/$id"; o["qrCodeUrl"] = "$origin/stub/pay/$id?qr=1" }
        println("[stand-in payment] order $id: ${m.s("method")} asked; no payment channel here, the order stays unpaid")
        o
    }
    on("POST", "client/payments/:id/cancel") { myOrder().also { if (it.status != "unpaid") throw Fail(409, "订单状态不可取消"); it["status"] = "cancelled" } }
    on("GET", "client/payments/:id/refund-request") { val id = myOrder().s("paymentOrderId"); refunds.lastOrNull { it.s("paymentOrderId") == id } }
    on("POST", "client/payments/:id/refund-request") { refund(myOrder()) }

    on("GET", "development-cases") { me; page(cases.filter { it.b("published") != false && (q("tag") ?: it.s("tag")) == it.s("tag") }) }
    on("GET", "development-cases/:id") { me; cases.firstOrNull { it.s("id") == p["id"] } ?: notFound("案例") }
}

internal fun StubServer.groupView(g: Rec, userId: String): Rec {
    val p = projects[g.s("projectId")].orEmpty()
    val key = "g:" + g.s("groupId")
    val last = messages[key]?.lastOrNull()
    return g.copy("status" to p["status"], "groupStatus" to p["status"], "progress" to p["progress"], "durationDays" to p["durationDays"],
        "completionRequestedAt" to p["completionRequestedAt"], "completionConfirmedAt" to p["completionConfirmedAt"], "deliverables" to p["deliverables"],
        "members" to memberViews(g), "memberCount" to g.a("memberIds").size, "lastMessage" to last?.get("content"),
        "lastSender" to last?.s("authorName"), "unread" to unread(key, userId), "updatedAt" to (last?.s("createdAt") ?: g.s("createdAt")))
}

internal fun StubServer.pendingView(p: Rec): Rec {
    val cs = users[p.s("csId")]
    val last = messages["p:" + p.s("pendingId")]?.lastOrNull()
    return p.copy("csName" to cs?.s("name"), "csAvatar" to cs?.s("avatar"), "csPhone" to cs?.s("phone"), "client" to users[p.s("clientId")]?.s("name"),
        "chatId" to p.s("pendingId"), "canResume" to (p.status !in listOf("cancelled", "paid")), "lastMessage" to last?.get("content"),
        "lastMessagePreview" to last?.o("content")?.s("text"), "lastMessageAt" to last?.s("createdAt"))
}
