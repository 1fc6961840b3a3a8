/*
 * Replaces the progress report of the list entry that has msg's id, using copy and index
 * assignment so observers see the change. If no entry matches, nothing happens.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ReplaceProgressReport(private val messages: SnapshotStateList<GroupUiMessage>, private val msg: GroupUiMessage) :
    (ProgressReportUi) -> Unit {
    override fun invoke(updated: ProgressReportUi) {
        val idx = messages.indexOfFirst { it.id == msg.id }
        if (idx >= 0) {
            messages[idx] = messages[idx].copy(progressReport = updated)
        }
    }
}
