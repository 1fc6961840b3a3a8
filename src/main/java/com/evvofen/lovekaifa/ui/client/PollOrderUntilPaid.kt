/*
 * Polls a payment order, refreshing shared Compose states through reload between fixed pauses and
 * passing the paid order to a callback.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.data.ClientPaymentOrder
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.ProjectRefund
import kotlinx.coroutines.delay

/** Reloads the order up to four times, calling [onPaid] and stopping as soon as it is paid. */
internal suspend fun pollOrderUntilPaid(
    repository: ClientRepository,
    paymentOrderId: String,
    order: MutableState<ClientPaymentOrder?>,
    selectedMethod: MutableState<String>,
    refund: MutableState<ProjectRefund?>,
    projectStillRunning: MutableState<Boolean?>,
    onPaid: (ClientPaymentOrder) -> Unit,
) {
    repeat(4) { attempt ->
        runCatching { reload(repository, paymentOrderId, order, selectedMethod, refund, projectStillRunning) }
        if (order.value?.status == "paid") {
            order.value?.let(onPaid)
            return
        }
        // Waits only between attempts, so there are three 1.2 s pauses in all; if the order is
        // never paid, it returns without calling onPaid.
        if (attempt < 3) delay(1_200L)
    }
}
