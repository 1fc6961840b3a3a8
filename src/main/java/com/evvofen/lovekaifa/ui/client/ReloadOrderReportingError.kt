/*
 * Refreshes the order once through reload, like the error-ignoring variant, but records a
 * failure's message in the given error state.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.ClientPaymentOrder
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.ProjectRefund

internal suspend fun reloadOrderReportingError(
    repository: ClientRepository,
    paymentOrderId: String,
    order: MutableState<ClientPaymentOrder?>,
    selectedMethod: MutableState<String>,
    refund: MutableState<ProjectRefund?>,
    projectStillRunning: MutableState<Boolean?>,
    error: MutableState<String?>,
) {
    // Success leaves error untouched, so an old message stays until the caller resets it; a
    // failure with a null message clears it.
    runCatching { reload(repository, paymentOrderId, order, selectedMethod, refund, projectStillRunning) }
        .onFailure { error.value = it.message }
}
