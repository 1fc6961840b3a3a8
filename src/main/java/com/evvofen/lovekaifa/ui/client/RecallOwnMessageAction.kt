/*
 * Binds one message to a no-argument callback. When invoked, it passes that message, along with
 * the realtime client, group id, scope, message list, repository and error state, to
 * recallOwnMessage.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.ClientRepository
import kotlinx.coroutines.CoroutineScope

internal class RecallOwnMessageAction(
    private val msg: GroupUiMessage,
    private val realtimeClient: RealtimeClient,
    private val groupId: String,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<GroupUiMessage>,
    private val clientRepository: ClientRepository,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        recallOwnMessage(realtimeClient, groupId, scope, messages, clientRepository, error, msg)
    }
}
