/*
 * Wraps the client-role HTTP endpoints as suspend calls that return decoded models. Each call
 * builds a path and query, sends it through the shared ApiHttp, and decodes the reply as an
 * ApiEnvelope. Most calls then pass the envelope through requireData, which turns a non-zero
 * business code or missing data into an AuthException. Some calls send no role argument and leave
 * the response undecoded. The two config reads swallow every failure and return a fallback
 * instead. Order and refund helpers choose between the pending, project and payment-order
 * endpoints based on which ids the order carries.
 */
package com.evvofen.lovekaifa.data

import com.evvofen.lovekaifa.core.SessionManager
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonPrimitive
import java.net.URLEncoder

/**
 * 客户端（[LoginRole.Client]）接口。
 */
class ClientRepository(private val http: ApiHttp) {

    /**
     * 业务码非 0 时抛 [AuthException]（疑似未登录先交给 [ApiHttp.failUnauthorized]）；data 为空同样抛错。
     */
    private fun <T> ApiEnvelope<T>.requireData(): T {
        // Any non-zero code counts as failure. When the server sends no message, the fallback text
        // carries the code.
        if (code != 0) {
            val msg = message ?: "业务错误 $code"
            // Responses that look like an expired login are handed to failUnauthorized first. The
            // AuthException below is still thrown if that call returns normally.
            if (SessionManager.looksLikeUnauthorized(code = code, message = msg)) {
                http.failUnauthorized(msg)
            }
            throw AuthException(msg, code)
        }
        // A zero code with null data is also treated as failure, so callers of requireData never
        // see null.
        return data ?: throw AuthException(message ?: "响应为空", code)
    }

    /**
     * Reads the site keywords from a config group and never throws; any failure yields an empty
     * list.
     */
    suspend fun siteKeywords(): List<String> {
        val group =
            runCatching {
                    // runCatching wraps the request, the decoding and requireData. A network
                    // error, malformed JSON or business error all end in getOrNull() returning
                    // null, and then an early empty list.
                    val raw = http.getRaw("config/site_keywords", LoginRole.Client)
                    http.json.decodeFromString(
                        ApiEnvelope.serializer(SiteConfigGroup.serializer()),
                        raw,
                    ).requireData()
                }
                .getOrNull() ?: return emptyList()
        // Keeps only visible fields and trims each value; null or blank values are dropped. For
        // example, visible values " a ", "" and null produce ["a"].
        return group.fields
            .asSequence()
            .filter { it.isVisible }
            .mapNotNull { it.value?.trim()?.takeIf { v -> v.isNotEmpty() } }
            .toList()
    }

    /**
     * Defaults to true whenever the config cannot be fetched or decoded, so a failure here keeps
     * the normal home screen.
     */
    suspend fun androidHomeIsNormal(): Boolean {
        val group =
            runCatching {
                    val raw = http.getRaw("config/ios_template", LoginRole.Client)
                    http.json.decodeFromString(
                        ApiEnvelope.serializer(SiteConfigGroup.serializer()),
                        raw,
                    ).requireData()
                }
                .getOrNull() ?: return true
        // The same default of true is passed on for the case where the group lacks the
        // androidIsNormal field.
        return group.booleanField("androidIsNormal", true)
    }

    /**
     * Only the list of the first page is returned; the paging fields of PaginatedList are
     * discarded.
     */
    suspend fun projectCategories(): List<ProjectCategory> {
        val raw = http.getRaw("client/project-categories", LoginRole.Client)
        return http.json.decodeFromString(
            ApiEnvelope.serializer(PaginatedList.serializer(ProjectCategory.serializer())),
            raw,
        ).requireData().list
    }

    /**
     * The id is trimmed so stray whitespace does not end up in the path segment.
     */
    suspend fun projectCategory(categoryId: String): ProjectCategory {
        val raw =
            http.getRaw(
                "client/project-categories/${categoryId.trim()}",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ProjectCategory.serializer()),
            raw,
        ).requireData()
    }

    suspend fun profile(): ClientProfile {
        val raw = http.getRaw("client/profile", LoginRole.Client)
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ClientProfile.serializer()),
            raw,
        ).requireData()
    }

    /**
     * Both fields are optional, and null arguments are passed into ClientProfileUpdate unchanged.
     * The server replies with the resulting profile.
     */
    suspend fun updateProfile(
        name: String? = null,
        avatar: String? = null,
    ): ClientProfile {
        val body =
            http.json.encodeToString(
                ClientProfileUpdate.serializer(),
                ClientProfileUpdate(name, avatar),
            )
        val raw = http.putRaw("client/profile", body, LoginRole.Client)
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ClientProfile.serializer()),
            raw,
        ).requireData()
    }

    /** multipart 上传文件 */
    suspend fun uploadFile(
        bytes: ByteArray,
        fileName: String,
        mime: String,
        onProgress: ((Float) -> Unit)? = null,
    ): UploadResult {
        // onProgress is handed to postMultipart unchanged; null means no progress callbacks.
        val raw =
            http.postMultipart(
                "upload",
                fileName = fileName,
                bytes = bytes,
                mime = mime,
                role = LoginRole.Client,
                onProgress = onProgress,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(UploadResult.serializer()),
            raw,
        ).requireData()
    }

    suspend fun realNameInfo(): RealNameInfo {
        val raw = http.getRaw("client/real-name", LoginRole.Client)
        return http.json.decodeFromString(
            ApiEnvelope.serializer(RealNameInfo.serializer()),
            raw,
        ).requireData()
    }

    /**
     * The reply is a RealNameSubmitResponse whose request id is presumably what realNameStatus
     * takes as its argument.
     */
    suspend fun submitRealName(
        realName: String,
        idNumber: String,
    ): RealNameSubmitResponse {
        val body =
            http.json.encodeToString(
                RealNameSubmitRequest.serializer(),
                RealNameSubmitRequest(realName, idNumber),
            )
        val raw = http.postRaw("client/real-name", body, LoginRole.Client)
        return http.json.decodeFromString(
            ApiEnvelope.serializer(RealNameSubmitResponse.serializer()),
            raw,
        ).requireData()
    }

    /**
     * requestId is inserted into the query string as given, without trimming or encoding.
     */
    suspend fun realNameStatus(requestId: String): RealNameStatusResponse {
        val raw =
            http.getRaw("client/real-name/status?requestId=$requestId", LoginRole.Client)
        return http.json.decodeFromString(
            ApiEnvelope.serializer(RealNameStatusResponse.serializer()),
            raw,
        ).requireData()
    }

    /**
     * The page size defaults to 100, larger than the group and message lists.
     */
    suspend fun projects(
        page: Int = 1,
        pageSize: Int = 100,
    ): PaginatedList<ClientProject> {
        val raw =
            http.getRaw("client/projects?page=$page&pageSize=$pageSize", LoginRole.Client)
        return http.json.decodeFromString(
            ApiEnvelope.serializer(PaginatedList.serializer(ClientProject.serializer())),
            raw,
        ).requireData()
    }

    suspend fun groups(
        page: Int = 1,
        pageSize: Int = 20,
    ): PaginatedList<ClientGroup> {
        val raw =
            http.getRaw("client/groups?page=$page&pageSize=$pageSize", LoginRole.Client)
        return http.json.decodeFromString(
            ApiEnvelope.serializer(PaginatedList.serializer(ClientGroup.serializer())),
            raw,
        ).requireData()
    }

    suspend fun groupDetail(groupId: String): ClientGroup {
        val raw =
            http.getRaw(
                "client/groups/${groupId.trim()}",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ClientGroup.serializer()),
            raw,
        ).requireData()
    }

    /**
     * 拉取群聊消息，支持分页与 before / after 游标。
     */
    suspend fun groupMessages(
        groupId: String,
        page: Int = 1,
        pageSize: Int = 30,
        before: String? = null,
        after: String? = null,
    ): PaginatedList<GroupMessage> {
        // Builds the query from page and size, adding the before and after cursors only when they
        // are non-blank. Each cursor is trimmed and URL-encoded as UTF-8. For example, page 2,
        // size 30 and before " m 1 " give "page=2&pageSize=30&before=m+1".
        val query = buildString {
            append("page=$page&pageSize=$pageSize")
            if (!before.isNullOrBlank()) append("&before=${URLEncoder.encode(before.trim(), Charsets.UTF_8.name())}")
            if (!after.isNullOrBlank()) append("&after=${URLEncoder.encode(after.trim(), Charsets.UTF_8.name())}")
        }
        val raw =
            http.getRaw(
                "client/groups/${groupId.trim()}/messages?$query",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(PaginatedList.serializer(GroupMessage.serializer())),
            raw,
        ).requireData()
    }

    /**
     * Sends an empty JSON object and uses postRaw's default role. The reply is not decoded, so a
     * business error code is not checked here.
     */
    suspend fun recallGroupMessage(groupId: String, messageId: String) {
        http.postRaw(
            "client/groups/${groupId.trim()}/messages/${messageId.trim()}/recall",
            "{}",
        )
    }

    suspend fun projectDetail(projectId: String): ClientProject {
        val raw =
            http.getRaw(
                "client/projects/${projectId.trim()}",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ClientProject.serializer()),
            raw,
        ).requireData()
    }

    /**
     * Returns ProgressReportsPage, a separate page type from PaginatedList, with paging in the
     * query string.
     */
    suspend fun projectProgress(
        projectId: String,
        page: Int = 1,
        pageSize: Int = 20,
    ): ProgressReportsPage {
        val raw =
            http.getRaw(
                "client/projects/${projectId.trim()}/progress?page=$page&pageSize=$pageSize",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ProgressReportsPage.serializer()),
            raw,
        ).requireData()
    }

    /** `POST client/projects/{id}/progress-review` — 确认/拒绝进度汇报 */
    suspend fun reviewProgress(
        projectId: String,
        reportId: String,
        feedback: String? = null,
        confirmed: Boolean = true,
    ): ProgressReportItem {
        // Blank or whitespace-only feedback is sent as null rather than as an empty string.
        // confirmed defaults to true, meaning the report is accepted unless the caller passes
        // false.
        val raw =
            http.postRaw(
                "client/projects/${projectId.trim()}/progress-review",
                http.json.encodeToString(
                    ProgressReviewRequest.serializer(),
                    ProgressReviewRequest(
                        reportId,
                        feedback?.trim()?.takeIf { it.isNotEmpty() },
                        confirmed,
                    ),
                ),
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ProgressReportItem.serializer()),
            raw,
        ).requireData()
    }

    /**
     * Like the recall calls, this sends "{}" with the default role and ignores the reply body.
     */
    suspend fun confirmProjectCompletion(projectId: String) {
        http.postRaw(
            "client/projects/${projectId.trim()}/confirm-completion",
            "{}",
        )
    }

    /**
     * The intent text is trimmed before being wrapped in CreatePendingRequest.
     */
    suspend fun createPending(intent: String): PendingSession {
        val body =
            http.json.encodeToString(
                CreatePendingRequest.serializer(),
                CreatePendingRequest(intent.trim()),
            )
        val raw = http.postRaw("client/pending", body, LoginRole.Client)
        return http.json.decodeFromString(
            ApiEnvelope.serializer(PendingSession.serializer()),
            raw,
        ).requireData()
    }

    /**
     * Unlike most id-based calls here, pendingId is used in the path without trimming.
     */
    suspend fun pendingDetail(pendingId: String): PendingSession {
        val raw = http.getRaw("client/pending/$pendingId", LoginRole.Client)
        return http.json.decodeFromString(
            ApiEnvelope.serializer(PendingSession.serializer()),
            raw,
        ).requireData()
    }

    /**
     * 接入会话消息 — 与群聊相同的分页 / before / after 游标参数。
     */
    suspend fun pendingMessages(
        pendingId: String,
        page: Int = 1,
        pageSize: Int = 30,
        before: String? = null,
        after: String? = null,
    ): PaginatedList<PendingMessage> {
        // Cursor handling matches groupMessages: blank cursors are skipped and the others are
        // trimmed and URL-encoded.
        val query = buildString {
            append("page=$page&pageSize=$pageSize")
            if (!before.isNullOrBlank()) append("&before=${URLEncoder.encode(before.trim(), Charsets.UTF_8.name())}")
            if (!after.isNullOrBlank()) append("&after=${URLEncoder.encode(after.trim(), Charsets.UTF_8.name())}")
        }
        val raw =
            http.getRaw(
                "client/pending/$pendingId/messages?$query",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(PaginatedList.serializer(PendingMessage.serializer())),
            raw,
        ).requireData()
    }

    suspend fun recallPendingMessage(pendingId: String, messageId: String) {
        http.postRaw(
            "client/pending/${pendingId.trim()}/messages/${messageId.trim()}/recall",
            "{}",
        )
    }

    /**
     * The page size defaults to 50.
     */
    suspend fun listPending(
        page: Int = 1,
        pageSize: Int = 50,
    ): PaginatedList<PendingSession> {
        val raw =
            http.getRaw(
                "client/pending?page=$page&pageSize=$pageSize",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(PaginatedList.serializer(PendingSession.serializer())),
            raw,
        ).requireData()
    }

    /**
     * Confirming the final terms of a pending session returns the resulting payment order, which
     * can then be paid through initiatePayment.
     */
    suspend fun confirmFinal(pendingId: String): ClientPaymentOrder {
        val raw =
            http.postRaw(
                "client/pending/$pendingId/confirm-final",
                "{}",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ClientPaymentOrder.serializer()),
            raw,
        ).requireData()
    }

    /**
     * A blank message id means nothing to mark, so no request is made.
     */
    suspend fun markGroupRead(groupId: String, lastReadMessageId: String) {
        if (lastReadMessageId.isBlank()) return
        // JsonPrimitive renders the id as a quoted, escaped JSON string, so an id like a"b becomes
        // {"lastReadMessageId":"a\"b"}.
        http.postRaw(
            "client/groups/$groupId/read",
            """{"lastReadMessageId":${JsonPrimitive(lastReadMessageId)}}""",
        )
    }

    /**
     * Both ids are trimmed first. If either is blank after trimming, the call returns without a
     * request, so unlike markGroupRead it also guards the session id.
     */
    suspend fun markPendingRead(pendingId: String, lastReadMessageId: String) {
        val pid = pendingId.trim()
        val lid = lastReadMessageId.trim()
        if (pid.isBlank() || lid.isBlank()) return
        http.postRaw("client/pending/$pid/read", """{"lastReadMessageId":${JsonPrimitive(lid)}}""")
    }

    /**
     * 群内通话记录：`POST client/groups/{id}/call-records`。
     */
    suspend fun postGroupCallRecord(groupId: String, body: CallRecordRequest): CallRecordMessage {
        // The caller's CallRecordRequest is serialized as is. The server returns the call record
        // as a message.
        val raw =
            http.postRaw(
                "client/groups/${groupId.trim()}/call-records",
                http.json.encodeToString(CallRecordRequest.serializer(), body),
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(CallRecordMessage.serializer()),
            raw,
        ).requireData()
    }

    /**
     * 接入会话内通话记录：`POST client/pending/{id}/call-records`，写法同群通话记录。
     */
    suspend fun postPendingCallRecord(pendingId: String, body: CallRecordRequest): CallRecordMessage {
        // Same request and reply shape as postGroupCallRecord; only the path differs.
        val raw =
            http.postRaw(
                "client/pending/${pendingId.trim()}/call-records",
                http.json.encodeToString(CallRecordRequest.serializer(), body),
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(CallRecordMessage.serializer()),
            raw,
        ).requireData()
    }

    /**
     * Disabled methods and methods with a blank method key are removed, so callers only see
     * options they can pass to initiatePayment.
     */
    suspend fun paymentMethods(): List<PaymentMethodOption> {
        val raw = http.getRaw("client/payment-methods", LoginRole.Client)
        val data = http.json.decodeFromString(
            ApiEnvelope.serializer(PaymentMethodsResponse.serializer()),
            raw,
        ).requireData()
        return data.list.filter { it.enabled && it.method.isNotBlank() }
    }

    suspend fun listPayments(
        page: Int = 1,
        pageSize: Int = 100,
        status: String? = null,
    ): PaginatedList<ClientPaymentOrder> {
        // The status filter is added only when non-blank and is appended verbatim, without
        // encoding.
        val query =
            buildString {
                append("page=$page&pageSize=$pageSize")
                if (!status.isNullOrBlank()) append("&status=$status")
            }
        val raw =
            http.getRaw(
                "client/payments?$query",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(PaginatedList.serializer(ClientPaymentOrder.serializer())),
            raw,
        ).requireData()
    }

    suspend fun paymentDetail(paymentOrderId: String): ClientPaymentOrder {
        val raw =
            http.getRaw(
                "client/payments/$paymentOrderId",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ClientPaymentOrder.serializer()),
            raw,
        ).requireData()
    }

    /**
     * method is the key of one of the options from paymentMethods. The server replies with the
     * updated order.
     */
    suspend fun initiatePayment(
        paymentOrderId: String,
        method: String,
    ): ClientPaymentOrder {
        val raw =
            http.postRaw(
                "client/payments/$paymentOrderId/pay",
                http.json.encodeToString(
                    PaymentPayRequest.serializer(),
                    PaymentPayRequest(method),
                ),
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ClientPaymentOrder.serializer()),
            raw,
        ).requireData()
    }

    /**
     * The id is trimmed. The reply is not decoded, so only transport-level failures surface.
     */
    suspend fun cancelPayment(paymentOrderId: String) {
        http.postRaw(
            "client/payments/${paymentOrderId.trim()}/cancel",
            "{}",
        )
    }

    /**
     * 取消接入单：`POST client/pending/:id/cancel`。
     */
    suspend fun cancelPendingOrder(pendingId: String, reason: String? = null) {
        // A blank id makes this a silent no-op rather than an error.
        val pid = pendingId.trim()
        if (pid.isBlank()) return
        // The reason is trimmed and sent as null when empty.
        http.postRaw(
            "client/pending/$pid/cancel",
            http.json.encodeToString(
                CancelClientOrderRequest.serializer(),
                CancelClientOrderRequest(reason?.trim()?.takeIf { it.isNotEmpty() }),
            ),
        )
    }

    /** 取消未支付订单：有 `pendingId` 取消接入单，否则按订单号取消支付 */
    suspend fun cancelUnpaidOrder(order: ClientPaymentOrder, reason: String? = null) {
        // Both ids are normalized to trimmed strings, with null becoming "".
        val oid = order.paymentOrderId?.trim().orEmpty()
        val pid = order.pendingId?.trim().orEmpty()
        // The pending id takes priority: an order carrying both ids is cancelled as a pending
        // order. Only an order with neither id raises AuthException.
        when {
            pid.isNotBlank() -> cancelPendingOrder(pid, reason)
            oid.isNotBlank() -> cancelPayment(oid)
            else -> throw AuthException("订单号无效")
        }
    }

    /**
     * `GET client/payments/:orderId/refund-request`，订单侧退款申请回显；可能为 null。
     */
    suspend fun getRefundRequest(paymentOrderId: String): ProjectRefund? {
        // The refund request is fetched by order id, and no refund yet is a valid result.
        val raw =
            http.getRaw(
                "client/payments/${paymentOrderId.trim()}/refund-request",
                LoginRole.Client,
            )
        // The payload is decoded with a nullable serializer, so a null data field decodes cleanly.
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ProjectRefund.serializer().nullable),
            raw,
        ).let { env ->
            if (env.code != 0) {
                val msg = env.message ?: "业务错误 ${env.code}"
                if (SessionManager.looksLikeUnauthorized(code = env.code, message = msg)) {
                    http.failUnauthorized(msg)
                }
                throw AuthException(msg, env.code)
            }
            env.data
        }
    }

    /** 项目侧回显；与 [getRefundRequest] 同语义，路径不同 */
    suspend fun getProjectRefundRequest(projectId: String): ProjectRefund? {
        // The project-side lookup decodes and checks errors exactly as getRefundRequest does.
        val raw =
            http.getRaw(
                "client/projects/${projectId.trim()}/refund-request",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ProjectRefund.serializer().nullable),
            raw,
        ).let { env ->
            if (env.code != 0) {
                val msg = env.message ?: "业务错误 ${env.code}"
                if (SessionManager.looksLikeUnauthorized(code = env.code, message = msg)) {
                    http.failUnauthorized(msg)
                }
                throw AuthException(msg, env.code)
            }
            env.data
        }
    }

    /** 优先走项目侧回显；无 `projectId`、请求失败或无结果时退化为订单号的 `refund-request` */
    suspend fun latestRefundForOrder(order: ClientPaymentOrder): ProjectRefund? {
        // If the project lookup throws or returns null, control falls through to the order id. For
        // example, project "p1" with no refund, plus order "o9", ends in getRefundRequest("o9").
        val pid = order.projectId?.trim().orEmpty()
        if (pid.isNotBlank()) {
            runCatching { getProjectRefundRequest(pid) }.getOrNull()?.let { return it }
        }
        val oid = order.paymentOrderId?.trim().orEmpty()
        // With no usable order id, the result is null, not an error.
        if (oid.isBlank()) return null
        // Failures here are not caught and reach the caller, unlike the project-side attempt
        // above.
        return getRefundRequest(oid)
    }

    /**
     * The body comes from encodeRefundBody, shared with requestProjectRefund. amount is sent as a
     * Double exactly as passed.
     */
    suspend fun requestRefund(
        paymentOrderId: String,
        amount: Double,
        reason: String,
        evidence: List<String> = emptyList(),
    ): ProjectRefund {
        val raw =
            http.postRaw(
                "client/payments/${paymentOrderId.trim()}/refund-request",
                encodeRefundBody(amount, reason, evidence),
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ProjectRefund.serializer()),
            raw,
        ).requireData()
    }

    /**
     * Same body as requestRefund, posted under the project path. A null data reply is an error
     * here.
     */
    suspend fun requestProjectRefund(
        projectId: String,
        amount: Double,
        reason: String,
        evidence: List<String> = emptyList(),
    ): ProjectRefund {
        val raw =
            http.postRaw(
                "client/projects/${projectId.trim()}/refund-request",
                encodeRefundBody(amount, reason, evidence),
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(ProjectRefund.serializer()),
            raw,
        ).requireData()
    }

    /** 退款申请：有 `projectId` 走项目侧，否则按订单号 */
    suspend fun submitOrderRefund(
        order: ClientPaymentOrder,
        amount: Double,
        reason: String,
        evidence: List<String> = emptyList(),
    ): ProjectRefund {
        // The project id wins when present, and there is no fallback: if the project request
        // fails, the error propagates instead of retrying by order id.
        val pid = order.projectId?.trim().orEmpty()
        if (pid.isNotBlank()) {
            return requestProjectRefund(pid, amount, reason, evidence)
        }
        val oid = order.paymentOrderId?.trim().orEmpty()
        // An order with neither usable id is rejected before any request is made.
        if (oid.isBlank()) {
            throw AuthException("订单号无效")
        }
        return requestRefund(
            paymentOrderId = oid,
            amount = amount,
            reason = reason,
            evidence = evidence,
        )
    }

    /**
     * Serializes amount, reason and evidence into the shared refund request body, with evidence
     * passed through as is (empty by default).
     */
    private fun encodeRefundBody(
        amount: Double,
        reason: String,
        evidence: List<String>,
    ): String =
        http.json.encodeToString(
            CreateProjectRefundRequest.serializer(),
            CreateProjectRefundRequest(amount, reason, evidence),
        )

    /**
     * This path has no "client/" prefix, though it is still sent with the client role.
     */
    suspend fun listDevelopmentCases(
        page: Int = 1,
        pageSize: Int = 50,
        tag: String? = null,
    ): PaginatedList<DevelopmentCase> {
        val query =
            buildString {
                append("page=$page&pageSize=$pageSize")
                if (!tag.isNullOrBlank()) {
                    // The tag is URL-encoded but not trimmed, unlike the message cursors.
                    append("&tag=${URLEncoder.encode(tag, "UTF-8")}")
                }
            }
        val raw =
            http.getRaw(
                "development-cases?$query",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(PaginatedList.serializer(DevelopmentCase.serializer())),
            raw,
        ).requireData()
    }

    /**
     * The case id is trimmed before it is placed in the path.
     */
    suspend fun getDevelopmentCase(caseId: String): DevelopmentCase {
        val raw =
            http.getRaw(
                "development-cases/${caseId.trim()}",
                LoginRole.Client,
            )
        return http.json.decodeFromString(
            ApiEnvelope.serializer(DevelopmentCase.serializer()),
            raw,
        ).requireData()
    }
}
