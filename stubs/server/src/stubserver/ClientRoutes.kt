package stubserver

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal val Map<String, kotlinx.serialization.json.JsonElement>.uid: String get() = s("userId")!!

internal fun StubServer.later(seconds: Long): String = Instant.parse(now()).plusSeconds(seconds).toString()

internal fun StubServer.memberViews(g: Rec?) = g?.a("memberIds").orEmpty().mapNotNull { users[it.str()] }
    .map { rec("userId" to it.uid, "name" to it.s("name"), "role" to it.s("role"), "avatar" to it.s("avatar")) }

internal fun StubServer.groupChanged(groupId: String?) {
    groups[groupId]?.a("memberIds")?.forEach { push(it.str(), "group_updated", rec("groupId" to groupId)) }
}

private fun preview(m: Rec?): String? = m?.o("content")?.let { c ->
    when (c.s("kind")) {
        "text" -> c.s("text")
        "image" -> "[图片]"; "video" -> "[视频]"; "file" -> "[文件]"; "voice" -> "[语音]"
        "recalled" -> "[已撤回]"; "spec" -> "[需求卡片]"; "development-case-card" -> "[开发案例]"; "call" -> "[通话]"
        else -> "[消息]"
    }
}

internal fun StubServer.projectView(p: Rec): Rec {
    val g = groups[p.s("groupId")]
    return p.copy("groupName" to g?.s("name"), "groupAvatar" to g?.s("avatar"), "members" to memberViews(g),
        "memberCount" to g?.a("memberIds")?.size, "developer" to users[p.s("developerId")]?.s("name"), "cs" to users[p.s("csId")]?.s("name"))
}

internal fun StubServer.groupView(g: Rec, userId: String): Rec {
    val p = projects[g.s("projectId")]
    val key = "g:" + g.s("groupId")
    val last = messages[key]?.lastOrNull()
    return g.copy("status" to p?.s("status"), "groupStatus" to p?.s("status"), "progress" to p?.get("progress"),
        "durationDays" to p?.get("durationDays"), "completionRequestedAt" to p?.get("completionRequestedAt"),
        "completionConfirmedAt" to p?.get("completionConfirmedAt"), "deliverables" to p?.get("deliverables"),
        "members" to memberViews(g), "memberCount" to g.a("memberIds").size, "lastMessage" to last?.get("content"),
        "lastSender" to last?.s("authorName"), "unread" to unread(key, userId), "updatedAt" to (last?.s("createdAt") ?: g.s("createdAt")))
}

internal fun StubServer.pendingView(p: Rec): Rec {
    val cs = users[p.s("csId")]
    val last = messages["p:" + p.s("pendingId")]?.lastOrNull()
    return p.copy("csName" to cs?.s("name"), "csAvatar" to cs?.s("avatar"), "csPhone" to cs?.s("phone"), "client" to users[p.s("clientId")]?.s("name"),
        "chatId" to p.s("pendingId"), "canResume" to (p.s("status") !in listOf("cancelled", "paid")), "lastMessage" to last?.get("content"),
        "lastMessagePreview" to preview(last), "lastMessageAt" to last?.s("createdAt"))
}

private fun StubServer.refund(ctx: Ctx, o: Rec): Rec {
    if (o.s("status") != "paid") throw Fail(409, "订单未支付，无法退款")
    if (refunds.any { it.s("paymentOrderId") == o.s("paymentOrderId") && it.s("status") !in listOf("rejected", "failed") }) throw Fail(409, "该订单已有退款申请")
    val amount = ctx.body.d("amount") ?: throw Fail(422, "缺少参数 amount")
    if (amount <= 0 || amount > (o.d("amount") ?: 0.0)) throw Fail(422, "退款金额无效")
    val u = ctx.client
    val r = rec("refundId" to newId("rf"), "paymentOrderId" to o.s("paymentOrderId"), "projectId" to o.s("projectId"),
        "projectName" to o.s("projectName"), "clientId" to u.uid, "clientName" to u.s("name"), "amount" to amount,
        "reason" to ctx.str("reason"), "evidence" to (ctx.body["evidence"] ?: JsonArray(emptyList())), "status" to "pending_cs",
        "needsCsReview" to true, "needsAdminConfirm" to false, "createdAt" to now(), "updatedAt" to now())
    refunds += r
    return r
}

/** client/..., upload, config/..., development-cases: all need a client's Bearer token. */
internal fun StubServer.clientRoutes() {
    fun Ctx.myProject(): Rec = projects[p["id"]]?.takeIf { it.s("clientId") == client.uid } ?: throw Fail(404, "项目不存在")
    fun Ctx.myPending(): Rec = pendings[p["id"]]?.takeIf { it.s("clientId") == client.uid } ?: throw Fail(404, "会话不存在")
    fun Ctx.myOrder(): Rec = payments[p["id"]]?.takeIf { it.s("userId") == client.uid } ?: throw Fail(404, "订单不存在")
    fun profile(u: Rec) = rec("userId" to u.uid, "name" to u.s("name"), "phone" to u.s("phone"), "phoneVerified" to (u.s("phone") != null),
        "email" to u.s("email"), "avatar" to u.s("avatar"), "creditScore" to u["creditScore"], "realNameVerified" to (u.b("realNameVerified") == true),
        "registeredAt" to u.s("registeredAt"))
    val cases = seedData.a("cases").map { it.jsonObject }
    val categories = seedData.a("categories").map { it.jsonObject }

    on("GET", "config/:name") { me; seedData.o("siteConfig")?.o(p["name"]!!)?.let { it.copy("fieldCount" to it.a("fields").size) } ?: throw Fail(404, "配置不存在") }
    on("POST", "upload") { me; upload(this) }

    on("GET", "client/profile") { profile(client) }
    on("PUT", "client/profile") {
        val u = client
        body.s("name")?.trim()?.let { if (it.isEmpty() || it.length > 20) throw Fail(422, "昵称需为 1-20 个字"); u["name"] = it }
        body.s("avatar")?.let { u["avatar"] = it.trim() }
        profile(u)
    }

    on("GET", "client/real-name") { val u = client; rec("verified" to (u.b("realNameVerified") == true), "realName" to u.s("realName"), "idNumber" to u.s("idNumber"), "verifiedAt" to u.s("realNameVerifiedAt")) }
    on("POST", "client/real-name") {
        val u = client
        if (u.b("realNameVerified") == true) throw Fail(409, "已完成实名认证")
        val idNumber = str("idNumber").uppercase()
        if (!Regex("\\d{17}[\\dX]").matches(idNumber)) throw Fail(422, "身份证号格式不正确")
        val id = newId("rn")
        val r = rec("requestId" to id, "status" to "pending", "userId" to u.uid, "realName" to str("realName"), "idNumber" to idNumber,
            "qrCodeUrl" to "$origin/stub/real-name-page/$id", "expiresAt" to later(600))
        realNameRequests[id] = r
        println("[stand-in real-name] request $id of ${u.uid}: decide with POST /stub/real-name")
        r
    }
    on("GET", "client/real-name/status") { realNameRequests[q("requestId")]?.takeIf { it.s("userId") == client.uid } ?: throw Fail(404, "认证请求不存在") }

    on("GET", "client/project-categories") { me; page(categories.map { c -> c.copy("count" to projects.values.count { it.s("categoryId") == c.s("id") }) }) }
    on("GET", "client/project-categories/:id") { me; categories.firstOrNull { it.s("id") == p["id"] } ?: throw Fail(404, "分类不存在") }

    on("GET", "client/projects") { val id = client.uid; page(projects.values.filter { it.s("clientId") == id }.map { projectView(it) }) }
    on("GET", "client/projects/:id") { projectView(myProject()) }
    on("GET", "client/projects/:id/progress") {
        val list = reports[myProject().s("projectId")].orEmpty().sortedByDescending { it.s("createdAt") }
        page(list).copy("hasUploadedToday" to list.any { it.s("date") == LocalDate.now().toString() })
    }
    on("POST", "client/projects/:id/progress-review") {
        val pr = myProject()
        val r = reports[pr.s("projectId")]?.firstOrNull { it.s("reportId") == str("reportId") } ?: throw Fail(404, "汇报不存在")
        val confirmed = body.b("confirmed") ?: true
        val feedback = body.s("feedback")?.trim()?.takeIf { it.isNotEmpty() }
        if (!confirmed && feedback == null) throw Fail(422, "请填写反馈意见")
        r["clientFeedback"] = feedback; r["confirmed"] = confirmed; r["reviewStatus"] = if (confirmed) "confirmed" else "rejected"
        r["reviewedBy"] = client.uid; r["reviewedAt"] = now()
        val text = if (confirmed) "已确认 ${r.s("date")} 的进度汇报" else "对 ${r.s("date")} 的进度汇报提出了意见"
        post("g:" + pr.s("groupId"), client, JsonObject(rec("kind" to "progress-review", "reportId" to r.s("reportId"), "feedback" to feedback,
            "confirmed" to confirmed, "reviewStatus" to r["reviewStatus"], "reportDate" to r.s("date"), "text" to text)), null, null)
        r
    }
    on("POST", "client/projects/:id/confirm-completion") {
        val pr = myProject()
        if (pr.s("completionRequestedAt") == null) throw Fail(409, "开发者尚未申请验收")
        if (pr.s("completionConfirmedAt") != null) throw Fail(409, "项目已验收")
        pr["completionConfirmedAt"] = now(); pr["status"] = "completed"; pr["progress"] = 100
        groupChanged(pr.s("groupId"))
        projectView(pr)
    }
    on("GET", "client/projects/:id/refund-request") { val id = myProject().s("projectId"); refunds.lastOrNull { it.s("projectId") == id } }
    on("POST", "client/projects/:id/refund-request") {
        val id = myProject().s("projectId")
        refund(this, payments.values.lastOrNull { it.s("projectId") == id && it.s("status") == "paid" } ?: throw Fail(409, "该项目没有已支付的订单"))
    }

    on("GET", "client/groups") { val id = client.uid; page(groups.values.filter { g -> g.a("memberIds").any { it.str() == id } }.map { groupView(it, id) }) }
    on("GET", "client/groups/:id") { conv("g:" + p["id"], client.uid); groupView(groups[p["id"]]!!, client.uid) }

    for ((kind, prefix) in listOf("groups" to "g:", "pending" to "p:")) {
        on("GET", "client/$kind/:id/messages") { client; history(this, prefix + p["id"]) }
        on("POST", "client/$kind/:id/messages/:mid/recall") { recall(prefix + p["id"], p["mid"]!!, client.uid) }
        on("POST", "client/$kind/:id/read") { markRead(prefix + p["id"], client.uid, str("lastReadMessageId")); null }
        on("POST", "client/$kind/:id/call-records") { callRecord(this, prefix + p["id"]) }
    }

    on("POST", "client/pending") {
        val u = client
        val cs = users.values.first { it.s("role") == "cs" }
        val id = newId("pd")
        val pd = rec("pendingId" to id, "intent" to str("intent"), "source" to (body.s("source") ?: "client_app"), "status" to "assigned",
            "clientId" to u.uid, "csId" to cs.uid, "createdAt" to now(), "updatedAt" to now(), "assignedAt" to now())
        pendings[id] = pd
        println("[stand-in] new pending session $id of ${u.uid}: ${pd.s("intent")}")
        pendingView(pd)
    }
    on("GET", "client/pending") { val id = client.uid; page(pendings.values.filter { it.s("clientId") == id }.sortedByDescending { it.s("updatedAt") }.map { pendingView(it) }) }
    on("GET", "client/pending/:id") { pendingView(myPending()) }
    on("POST", "client/pending/:id/cancel") {
        val pd = myPending()
        if (pd.s("status") in listOf("cancelled", "paid")) throw Fail(409, "当前状态不可取消")
        pd["status"] = "cancelled"; pd["cancelReason"] = body.s("reason"); pd["updatedAt"] = now()
        payments.values.filter { it.s("pendingId") == pd.s("pendingId") && it.s("status") == "unpaid" }.forEach { it["status"] = "cancelled" }
        pendingView(pd)
    }
    on("POST", "client/pending/:id/confirm-final") {
        val pd = myPending()
        pd.s("paymentOrderId")?.let { payments[it] }?.takeIf { it.s("status") == "unpaid" }?.let { return@on it }
        if (pd.s("status") in listOf("cancelled", "paid")) throw Fail(409, "当前状态不可确认")
        val spec = messages["p:" + pd.s("pendingId")].orEmpty().lastOrNull { it.o("content")?.s("kind") == "spec" }?.o("content")
            ?: throw Fail(409, "客服尚未发送需求卡片")
        val amount = Regex("\\d+(\\.\\d+)?").find(spec.s("estimatedPrice").orEmpty().replace(",", ""))?.value?.toDouble()
            ?: throw Fail(422, "需求卡片缺少报价")
        val o = rec("paymentOrderId" to newId("po"), "pendingId" to pd.s("pendingId"), "userId" to client.uid, "projectName" to spec.s("projectName"),
            "requirementsMd" to spec.s("requirementsMd"), "amount" to amount, "status" to "unpaid", "createdAt" to now(), "expiresAt" to later(86400))
        payments[o.s("paymentOrderId")!!] = o
        pd["paymentOrderId"] = o.s("paymentOrderId"); pd["status"] = "awaiting_payment"; pd["updatedAt"] = now()
        o
    }

    on("GET", "client/payment-methods") { me; rec("list" to seedData.a("paymentMethods")) }
    on("GET", "client/payments") { val id = client.uid; val st = q("status"); page(payments.values.filter { it.s("userId") == id && (st == null || it.s("status") == st) }.reversed()) }
    on("GET", "client/payments/:id") { myOrder() }
    on("POST", "client/payments/:id/pay") {
        val o = myOrder()
        if (o.s("status") != "unpaid") throw Fail(409, "订单状态不可支付")
        val m = seedData.a("paymentMethods").map { it.jsonObject }.firstOrNull { it.s("method") == str("method") && it.b("enabled") != false }
            ?: throw Fail(422, "不支持的支付方式")
        o["method"] = m.s("method"); o["provider"] = m.s("channel") ?: m.s("method"); o["expiresAt"] = later(1800)
        if (m.s("method") == "bank") o["bankInfo"] = seedData["bankInfo"]
        else { o["payUrl"] = "$origin/stub/pay/${o.s("paymentOrderId")}"; o["qrCodeUrl"] = "$origin/stub/pay/${o.s("paymentOrderId")}?qr=1" }
        println("[stand-in payment] order ${o.s("paymentOrderId")}: ${m.s("method")} asked; there is no payment channel, the order stays unpaid")
        o
    }
    on("POST", "client/payments/:id/cancel") {
        val o = myOrder()
        if (o.s("status") != "unpaid") throw Fail(409, "订单状态不可取消")
        o["status"] = "cancelled"
        o
    }
    on("GET", "client/payments/:id/refund-request") { val id = myOrder().s("paymentOrderId"); refunds.lastOrNull { it.s("paymentOrderId") == id } }
    on("POST", "client/payments/:id/refund-request") { refund(this, myOrder()) }

    on("GET", "development-cases") { me; val tag = q("tag"); page(cases.filter { it.b("published") != false && (tag == null || it.s("tag") == tag) }) }
    on("GET", "development-cases/:id") { me; cases.firstOrNull { it.s("id") == p["id"] } ?: throw Fail(404, "案例不存在") }
}
