package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 仅在吸底且消息列表非空时放行上游的值。
 */
internal fun pendingChatBottomFilterFlow(
    raw: kotlinx.coroutines.flow.Flow<kotlin.Triple<kotlin.Int, kotlin.Int, kotlin.Int>>,
    messages: SnapshotStateList<UiChatMessage>,
    stickToBottomDelegate: MutableState<Boolean>
): kotlinx.coroutines.flow.Flow<kotlin.Triple<kotlin.Int, kotlin.Int, kotlin.Int>> = object : kotlinx.coroutines.flow.Flow<kotlin.Triple<kotlin.Int, kotlin.Int, kotlin.Int>> {
    // Each collect wraps raw in a new filter, so the stick flag and list are checked per value,
    // not at build time.
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<kotlin.Triple<kotlin.Int, kotlin.Int, kotlin.Int>>) {
        raw.collect(PendingChatBottomFilterCollector(collector, messages, stickToBottomDelegate))
    }
}
