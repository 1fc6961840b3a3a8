/*
 * Receives scroll snapshots of the chat list and decides when to page in older messages of the
 * pending session. Each snapshot can first arm loading once the user has moved away from the top.
 * A load then starts only if every condition holds: no load in progress, not stuck to the bottom,
 * older pages remain, loading is armed, no request is in flight, the scroll has stopped, and the
 * list sits at its first two items. The actual fetch is handed to loadOlderPendingMessages
 * together with all the shared states.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.PendingSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every constructor value is passed straight to loadOlderPendingMessages; the AtomicBoolean is the
 * shared guard that keeps overlapping emits from starting a second load.
 */
internal class OlderMessagesCollector(
    private val olderLoadInFlight: AtomicBoolean,
    private val olderLoadArmedState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val stickToBottomState: MutableState<Boolean>,
    private val hasMoreOlderState: MutableState<Boolean>,
    private val clientRepository: ClientRepository,
    private val pendingId: String,
    private val listState: LazyListState,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val context: Context,
    private val loadingOlderState: MutableState<Boolean>,
    private val detailState: MutableState<PendingSession?>,
    private val profileState: MutableState<ClientProfile?>,
    private val handledMsgCountState: MutableIntState,
) : FlowCollector<Triple<Int, Boolean, Int>> {

    override suspend fun emit(snapshot: Triple<Int, Boolean, Int>) {
        // Destructured as first visible item index, whether a scroll is in progress, and the first
        // visible item's offset.
        val (firstVisible, scrollInProgress, offset) = snapshot
        // Arm older-page loading once the user has scrolled away from the top
        if (firstVisible >= 3 || (firstVisible >= 2 && offset > 80)) {
            olderLoadArmedState.value = true
        }
        if (
            !loadingState.value &&
            !stickToBottomState.value &&
            hasMoreOlderState.value &&
            olderLoadArmedState.value
        ) {
            if (olderLoadInFlight.get()) {
                return
            }
            // Arming needs index 2 or more, but loading needs index 0 or 1 with the scroll
            // stopped, so the user must scroll down and then come back near the top.
            if (scrollInProgress || firstVisible > 1) {
                return
            }
            loadOlderPendingMessages(
                clientRepository = clientRepository,
                pendingId = pendingId,
                listState = listState,
                messages = messages,
                context = context,
                loadingOlderState = loadingOlderState,
                detailState = detailState,
                profileState = profileState,
                handledMsgCountState = handledMsgCountState,
                olderLoadInFlight = olderLoadInFlight,
                hasMoreOlderState = hasMoreOlderState,
                loadingState = loadingState,
                olderLoadArmedState = olderLoadArmedState,
            )
        }
    }
}
