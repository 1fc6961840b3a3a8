/*
 * Ignores each emitted triple's contents and scrolls the list fully to the bottom on every
 * emission.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollToBottomFullyCollector(private val listState:
LazyListState) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        listState.scrollToBottomFully()
    }
}
