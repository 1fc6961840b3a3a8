/*
 * Click handler that opens a pending session with its id and intent, and does nothing when the id
 * is blank.
 */
package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.PendingSession

internal class OpenPendingAction(
    private val id: String,
    private val onOpenPending: (String, String?) -> Unit,
    private val item: PendingSession,
) : () -> Unit {
    override fun invoke() {
        if (id.isNotBlank()) onOpenPending(id, item.intent)
    }
}
