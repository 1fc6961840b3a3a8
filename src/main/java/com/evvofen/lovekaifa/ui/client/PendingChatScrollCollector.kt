package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.lazy.LazyListState

/**
 * 每次收到新值即将列表完整滚动到底部。
 */
internal class PendingChatScrollCollector(
    private val listState: LazyListState
) : kotlinx.coroutines.flow.FlowCollector<kotlin.Triple<kotlin.Int, kotlin.Int, kotlin.Int>> {
    /**
     * The triple's contents are ignored. Every emitted value triggers a full scroll to the bottom.
     */
    override suspend fun emit(value: kotlin.Triple<kotlin.Int, kotlin.Int, kotlin.Int>) {
        scrollToBottomFully(listState)
    }
}
