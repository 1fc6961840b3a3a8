/*
 * Cancels one unpaid order through the repository while updating Compose state: marks the cancel
 * as running, clears the old error, and on success clears the cancel target and calls reload with
 * the loading, error and list states.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.ClientPaymentOrder
import com.evvofen.lovekaifa.data.ClientRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun cancelPendingOrder(
    repository: ClientRepository,
    order: ClientPaymentOrder,
    cancelling: MutableState<Boolean>,
    cancelError: MutableState<String?>,
    cancelTarget: MutableState<ClientPaymentOrder?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    orders: MutableState<List<ClientPaymentOrder>>,
) {
    cancelling.value = true
    cancelError.value = null
    try {
        repository.cancelUnpaidOrder(order)
        cancelTarget.value = null
        reload(scope, repository, loading, error, orders)
    } catch (e: Exception) {
        // Uses the exception's message, or a fixed fallback text when the message is null.
        cancelError.value =
            (e as? AuthException)?.message ?: e.message ?: "取消失败"
    } finally {
        // Runs in finally, so the busy flag is cleared after both success and failure.
        cancelling.value = false
    }
}
