/*
 * Updates bottom pinning from (first flag, near bottom now) pairs. Being near the bottom pins the
 * view and clears the pending new-message count. Otherwise, pinning is dropped only when the first
 * flag is true.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class StickToBottomCollector(private val stickToBottom: MutableState<Boolean>, private val pendingNewMsgCount:
MutableIntState) :
    FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (_, nearBottomNow) = value
        if (nearBottomNow) {
            stickToBottom.value = true
            pendingNewMsgCount.intValue = 0
        } else {
            if (value.first) {
                stickToBottom.value = false
            }
        }
    }
}
