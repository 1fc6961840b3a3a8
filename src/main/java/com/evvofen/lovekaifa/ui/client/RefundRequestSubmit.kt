/*
 * Submits a refund for an order and hands the created refund to onCreated. Failures are sorted:
 * phone-binding errors get a fixed prompt, pending-request conflicts recover the order's latest
 * refund, and anything else shows its own message.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.ClientPaymentOrder
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.ProjectRefund

internal suspend fun submitRefundRequest(
    repository: ClientRepository,
    order: ClientPaymentOrder,
    value: Double,
    evidence: SnapshotStateList<String>,
    onCreated: (ProjectRefund) -> Unit,
    submitting: MutableState<Boolean>,
    formError: MutableState<String?>,
    reason: MutableState<String>,
) {
    submitting.value = true
    formError.value = null
    try {
        // toList sends a copy, so later edits to the state list don't alter the request.
        val created = repository.submitOrderRefund(
            order = order,
            amount = value,
            reason = reason.value.trim(),
            evidence = evidence.toList(),
        )
        onCreated(created)
    } catch (error: Exception) {
        val applyError = error as? AuthException
        // Code 40301 or a message mentioning phone binding; returning here still runs finally,
        // which clears submitting.
        if (applyError?.code == 40301 || applyError?.message?.contains("绑定手机") == true) {
            formError.value = "请先绑定手机号后再使用该功能"
            return
        }
        // These message checks apply to any exception, not only AuthException.
        if (applyError?.code == 409 || error.message?.contains("待处理") == true || error.message?.contains("已有") == true) {
            // 已有待处理申请时，改为取回该订单最近的一条退款申请
            val existing = runCatching { repository.latestRefundForOrder(order) }.getOrNull()
            // If the lookup fails or finds nothing, the original error is shown.
            if (existing != null) {
                onCreated(existing)
                return
            }
            formError.value = applyError?.message ?: error.message ?: "已有待处理申请"
            return
        }
        formError.value = applyError?.message ?: error.message ?: "退款申请提交失败"
    } finally {
        submitting.value = false
    }
}
