/*
 * Refreshes the order and its related Compose states once through reload, discarding any exception
 * so the caller neither fails nor hears of it.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.ClientPaymentOrder
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.ProjectRefund

internal suspend fun reloadOrderIgnoringErrors(
    repository: ClientRepository,
    paymentOrderId: String,
    order: MutableState<ClientPaymentOrder?>,
    selectedMethod: MutableState<String>,
    refund: MutableState<ProjectRefund?>,
    projectStillRunning: MutableState<Boolean?>,
) {
    // On failure, any state that reload had not set keeps its old value.
    runCatching { reload(repository, paymentOrderId, order, selectedMethod, refund, projectStillRunning) }
}
