/*
 * Shows the order at an index as an OrderRow. Opening it calls the caller's callback, and
 * cancelling it stores the order in the shared cancel-target state.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evvofen.lovekaifa.data.ClientPaymentOrder

@Composable
internal fun LazyItemScope.OrderListItem(
    index: Int,
    items: List<ClientPaymentOrder>,
    onOpenOrder: (ClientPaymentOrder) -> Unit,
    cancelTarget: MutableState<ClientPaymentOrder?>,
) {
    val order = items[index]
    // The remembered lambdas keep the same instance across recompositions until the order or the
    // callback changes.
    val onOpen = remember(onOpenOrder, order) { { onOpenOrder(order) } }
    val onCancel = remember(order) { { cancelTarget.value = order } }
    OrderRow(
        order = order,
        onOpen = onOpen,
        onCancel = onCancel,
    )
}
