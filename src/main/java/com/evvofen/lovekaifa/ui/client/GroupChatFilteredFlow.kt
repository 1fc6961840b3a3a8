/*
 * Builds a cold flow: each collect subscribes to upstream through a GroupChatFilteredCollector, so
 * values pass only while stickToBottom is true and messages is non-empty.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupChatFilteredFlow(
    private val upstream: Flow<Triple<Int, Int, Int>>,
    private val messages: SnapshotStateList<*>,
    private val stickToBottom: MutableState<Boolean>
) : Flow<Triple<Int, Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Triple<Int, Int, Int>>) {
        // Each collection gets its own wrapper, but all wrappers read the same shared state.
        upstream.collect(GroupChatFilteredCollector(collector, messages, stickToBottom))
    }
}
