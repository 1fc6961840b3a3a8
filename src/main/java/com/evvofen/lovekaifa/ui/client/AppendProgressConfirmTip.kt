/*
 * For a message that carries a progress report, appends a local system message with the given tip
 * text and then scrolls the list to the bottom. If a matching tip is already in the list, it does
 * nothing. The report id (blank when null) and the date (null when blank) key both that duplicate
 * check and the local id. The new seq is derived from the highest seq currently in the list.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.core.MessageSeq
import kotlinx.coroutines.CoroutineScope

internal class AppendProgressConfirmTip(
    private val msg: GroupUiMessage,
    private val messages: SnapshotStateList<GroupUiMessage>,
    private val scope: CoroutineScope,
    private val stickToBottom: MutableState<Boolean>,
    private val pendingNewMsgCount: MutableIntState,
    private val listState: LazyListState
) : (String) -> Unit {
    override fun invoke(tip: String) {
        // Both reads use !!, so this callback must only be attached to messages whose
        // progressReport is non-null, or it throws on invocation.
        val reportId = msg.progressReport!!.reportId.orEmpty()
        val date = msg.progressReport!!.date?.takeIf { it.isNotBlank() }
        if (messages.any { m -> isLocalOrMatchingProgressConfirmTip(m, reportId, date, tip) }) return
        val localId = progressConfirmLocalId(reportId, date)
        val localSeq = MessageSeq.nextOptimistic(maxSeq(messages))
        appendUnique(
            messages,
            GroupUiMessage(
                id = localId,
                seq = localSeq,
                text = tip,
                side = "system",
                authorRole = "system",
                timestampMs = System.currentTimeMillis()
            )
        )
        scrollToBottom(
            scope,
            stickToBottom,
            pendingNewMsgCount,
            messages,
            listState,
            true
        )
    }
}
