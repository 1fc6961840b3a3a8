package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.ClientRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class PendingChatReadCollector(
    private val stickToBottom: MutableState<Boolean>,
    private val pendingNewMsgCount: MutableIntState,
    private val pendingId: String,
    private val realtimeClient: RealtimeClient,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val lastReportedReadId: MutableState<String?>,
    private val clientRepository: ClientRepository
) : FlowCollector<Pair<Boolean, Boolean>> {
    /**
     * The pair is read as (scrolling, atBottom).
     */
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val scrolling = value.first
        val atBottom = value.second
        
        // Being at the bottom wins even while scrolling. A value that is neither leaves the stick
        // flag unchanged.
        if (atBottom) {
            // At the bottom: stick to bottom, clear pending count and report read
            stickToBottom.value = true
            // The unread count is cleared before the read report, so it is zero whatever reporting
            // does.
            pendingNewMsgCount.intValue = 0
            reportPendingRead(pendingId, realtimeClient, scope, messages, lastReportedReadId, clientRepository)
        } else if (scrolling) {
            // Scrolled away from the bottom: unstick
            stickToBottom.value = false
        }
    }
}
