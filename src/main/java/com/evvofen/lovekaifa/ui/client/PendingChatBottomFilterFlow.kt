package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 仅在吸底且消息列表非空时放行上游的值。
 */
internal fun pendingChatBottomFilterFlow(
    raw: Flow<Triple<Int, Int, Int>>,
    messages: SnapshotStateList<UiChatMessage>,
    stickToBottom: MutableState<Boolean>
): Flow<Triple<Int, Int, Int>> = object : Flow<Triple<Int, Int, Int>> {
    // Each collect wraps raw in a new filter, so the stick flag and list are checked per value,
    // not at build time.
    override suspend fun collect(collector: FlowCollector<Triple<Int, Int, Int>>) {
        raw.collect(PendingChatBottomFilterCollector(collector, messages, stickToBottom))
    }
}
