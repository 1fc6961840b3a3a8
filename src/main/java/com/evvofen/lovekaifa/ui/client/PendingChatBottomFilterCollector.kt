package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

internal class PendingChatBottomFilterCollector(
    private val downstream: FlowCollector<Triple<Int, Int, Int>>,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val stickToBottom: MutableState<Boolean>
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        // Values arriving while unstuck or with an empty list are dropped and never replayed.
        if (stickToBottom.value && messages.isNotEmpty()) {
            downstream.emit(value)
        }
    }
}
