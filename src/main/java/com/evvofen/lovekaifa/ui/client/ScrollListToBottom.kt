/*
 * Scrolls the chat list to its bottom by delegating to scrollToBottomFully.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollListToBottom(listState: LazyListState) {
    scrollToBottomFully(listState)
}
