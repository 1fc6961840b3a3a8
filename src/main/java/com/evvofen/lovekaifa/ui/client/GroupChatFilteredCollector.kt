/*
 * Gates a downstream collector of integer triples: each value is either forwarded unchanged or
 * dropped, and nothing is buffered.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.flow.FlowCollector

class GroupChatFilteredCollector(
    private val collector: FlowCollector<Triple<Int, Int, Int>>,
    private val messages: SnapshotStateList<*>,
    private val stickToBottom: MutableState<Boolean>
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        // Both conditions are read again on every emit, so a change to stickToBottom or the list
        // affects the next value.
        if (stickToBottom.value && messages.isNotEmpty()) {
            collector.emit(value)
        }
    }
}
