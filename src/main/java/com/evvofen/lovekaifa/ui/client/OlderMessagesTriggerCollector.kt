/*
 * Receives snapshots of (first visible index, scroll in progress, first item offset) and decides
 * when to fetch an older page of group messages. Loading is armed only after the user has moved
 * away from the top. After that, it fires only when the list is idle near the top, no load is
 * running, older pages remain, and the view is not pinned to the bottom. The fetch itself goes to
 * loadOlderGroupMessages, which is handed the in-flight flag and the armed state.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.data.ClientRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector

internal class OlderMessagesTriggerCollector(
    private val olderLoadInFlight: AtomicBoolean,
    private val olderLoadArmed: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val stickToBottom: MutableState<Boolean>,
    private val hasMoreOlder: MutableState<Boolean>,
    private val clientRepository: ClientRepository,
    private val groupId: String,
    private val listState: LazyListState,
    private val messages: SnapshotStateList<GroupUiMessage>,
    private val context: Context,
    private val loadingOlder: MutableState<Boolean>,
    private val handledMsgCount: MutableIntState
) : FlowCollector<Triple<Int, Boolean, Int>> {
    override suspend fun emit(value: Triple<Int, Boolean, Int>) {
        val (firstIdx, scrollInProgress, offset) = value
        // Arm older-page loading once the user has scrolled away from the top at least once.
        val awayFromTop =
            firstIdx >= 3 || (firstIdx >= 2 && offset > 80)
        // Index 2 with offset 81 arms loading and offset 80 does not; this code only ever sets the
        // flag to true.
        if (awayFromTop) {
            olderLoadArmed.value = true
        }
        if (loading.value || stickToBottom.value || !hasMoreOlder.value || !olderLoadArmed.value) {
            return
        }
        if (olderLoadInFlight.get()) return
        // Fires only after scrolling stops with item 0 or 1 first, so the threshold for firing
        // sits below the threshold for arming.
        if (scrollInProgress || firstIdx > 1) return
        loadOlderGroupMessages(
            olderLoadInFlight,
            clientRepository,
            groupId,
            listState,
            messages,
            context,
            hasMoreOlder,
            loading,
            loadingOlder,
            olderLoadArmed,
            handledMsgCount
        )
    }
}
