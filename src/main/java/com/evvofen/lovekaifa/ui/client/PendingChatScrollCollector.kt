package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 每次收到新值即将列表完整滚动到底部。
 */
internal class PendingChatScrollCollector(
    private val listState: LazyListState
) : FlowCollector<Triple<Int, Int, Int>> {
    /**
     * The triple's contents are ignored. Every emitted value triggers a full scroll to the bottom.
     */
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        scrollToBottomFully(listState)
    }
}
