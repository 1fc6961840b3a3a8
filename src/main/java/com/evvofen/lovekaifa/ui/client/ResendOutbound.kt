/*
 * Binds one outbound chat message with the chat state, upload flag, socket readiness, realtime
 * client, repository and context, so a resend can run from a callback that takes no arguments.
 * Each call passes all of them unchanged to resendOutbound, with the message last, and reads or
 * changes none of the state itself.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.PendingSession
import kotlinx.coroutines.CoroutineScope

internal class ResendOutbound(
    private val msg: UiChatMessage,
    private val scope: CoroutineScope,
    private val detail: MutableState<PendingSession?>,
    private val error: MutableState<String?>,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val realtimeClient: RealtimeClient?,
    private val pendingId: String,
    private val clientRepository: ClientRepository,
    private val mediaUploading: MutableState<Boolean>,
    private val wsReady: State<Boolean>,
    private val context: Context,
) : () -> Unit {

    override fun invoke() {
        resendOutbound(scope, detail, error, messages, realtimeClient, pendingId, clientRepository, mediaUploading, wsReady, context, msg)
    }
}
