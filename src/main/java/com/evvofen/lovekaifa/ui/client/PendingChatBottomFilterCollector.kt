package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PendingChatBottomFilterCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<kotlin.Triple<kotlin.Int, kotlin.Int, kotlin.Int>>,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val stickToBottomDelegate: MutableState<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<kotlin.Triple<kotlin.Int, kotlin.Int, kotlin.Int>> {
    override suspend fun emit(value: kotlin.Triple<kotlin.Int, kotlin.Int, kotlin.Int>) {
        // Values arriving while unstuck or with an empty list are dropped and never replayed.
        if (stickToBottomDelegate.value && messages.isNotEmpty()) {
            downstream.emit(value)
        }
    }
}
