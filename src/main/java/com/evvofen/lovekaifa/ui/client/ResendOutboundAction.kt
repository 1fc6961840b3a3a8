/*
 * Captures one outbound message together with the scope, message list, realtime client,
 * repository, upload flag, error and last-read state. On invocation it hands all of them to
 * resendOutbound.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.ClientRepository
import kotlinx.coroutines.CoroutineScope

internal class ResendOutboundAction(
    private val msg: GroupUiMessage,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<GroupUiMessage>,
    private val realtimeClient: RealtimeClient,
    private val groupId: String,
    private val clientRepository: ClientRepository,
    private val mediaUploading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val lastReportedReadId: MutableState<String?>,
    private val context: Context
) : () -> Unit {
    /**
     * The argument order must follow resendOutbound's parameters, with msg passed last.
     */
    override fun invoke() {
        resendOutbound(
            scope,
            messages,
            realtimeClient,
            groupId,
            clientRepository,
            mediaUploading,
            error,
            lastReportedReadId,
            context,
            msg
        )
    }
}
