/*
 * Renders one pending-session row in a lazy list: it picks the item by index, reads its unread
 * count from shared state and passes PendingRow a remembered open action.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.evvofen.lovekaifa.data.PendingSession

internal class PendingItemContent(
    private val items: List<PendingSession>,
    private val onOpenPending: (String, String?) -> Unit,
    private val pendingUnread: State<Map<String, Int>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // A null pendingId becomes an empty id, which reads 0 unread and makes the action do
        // nothing.
        val id = item.pendingId.orEmpty()
        val unread = pendingUnread.value[id] ?: 0
        // Keyed on id, callback and item, so one action instance is reused across recompositions
        // until any of them changes.
        val action = remember(id, onOpenPending, item) { OpenPendingAction(id, onOpenPending, item) }
        PendingRow(item, unread, action)
    }
}
