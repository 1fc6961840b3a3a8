/*
 * Models one project refund record decoded with kotlinx.serialization, in which every field has a
 * default so that missing keys still decode. The helper methods all derive from uiStatus, so a
 * non-blank server displayStatus overrides the raw status mapping for the label and for both
 * flags.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class ProjectRefund(
    val refundId: String? = null,
    val paymentOrderId: String? = null,
    val projectId: String? = null,
    val projectName: String? = null,
    val clientId: String? = null,
    val clientName: String? = null,
    val amount: Double? = null,
    val reason: String? = null,
    val evidence: List<String> = emptyList(),
    val status: String? = null,
    val displayStatus: String? = null,
    val displayStatusText: String? = null,
    val needsCsReview: Boolean? = null,
    val needsAdminConfirm: Boolean? = null,
    val reviewerId: String? = null,
    val reviewNote: String? = null,
    val developerRefundAmount: Double? = null,
    val platformRefundAmount: Double? = null,
    val providerTradeNo: String? = null,
    val failureReason: String? = null,
    val createdAt: String? = null,
    val reviewedAt: String? = null,
    val completedAt: String? = null,
    val updatedAt: String? = null,
) {
    // Prefers the server-provided display status; otherwise groups the raw status into a UI bucket.
    fun uiStatus(): String =
        displayStatus?.trim()?.takeIf { it.isNotEmpty() }
            ?: when (status?.trim()) {
                "pending", "pending_cs", "awaiting_admin" -> "reviewing"
                "refund_submitting", "refund_processing" -> "processing"
                "refunded" -> "refunded"
                "rejected" -> "rejected"
                "failed" -> "failed"
                else -> status?.trim().orEmpty()
            }

    /**
     * A non-blank server text wins; otherwise the text comes from the bucket. For example, status
     * "pending_cs" with no display fields maps to "reviewing" and then to "核实中". An unrecognised
     * bucket gets the generic "退款申请".
     */
    fun uiStatusText(): String =
        displayStatusText?.trim()?.takeIf { it.isNotEmpty() }
            ?: when (uiStatus()) {
                "reviewing" -> "核实中"
                "processing" -> "退款处理中"
                "refunded" -> "已退款"
                "rejected" -> "已拒绝"
                "failed" -> "退款失败"
                else -> "退款申请"
            }

    /**
     * Only the rejected and failed buckets allow a new request.
     */
    fun canReapply(): Boolean = uiStatus() in setOf("rejected", "failed")

    /**
     * A null or blank status gives an empty bucket, so both this flag and canReapply are false.
     */
    fun isInFlight(): Boolean = uiStatus() in setOf("reviewing", "processing")
}
