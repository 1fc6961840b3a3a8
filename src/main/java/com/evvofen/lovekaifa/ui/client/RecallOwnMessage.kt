/*
 * Binds one chat message with the chat state, realtime client, repository and pendingId, so a
 * recall can run from a callback that takes no arguments. Each call passes all of them unchanged
 * to recallOwnMessage, with the message last, and reads no state itself.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.ClientRepository
import kotlinx.coroutines.CoroutineScope

internal class RecallOwnMessage(
    private val msg: UiChatMessage,
    private val realtimeClient: RealtimeClient?,
    private val pendingId: String,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val clientRepository: ClientRepository,
    private val error: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        recallOwnMessage(realtimeClient, pendingId, scope, messages, clientRepository, error, msg)
    }
}
