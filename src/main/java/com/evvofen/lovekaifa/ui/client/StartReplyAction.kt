/*
 * Binds a message to a callback that calls startReply with the shared reply draft.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState

internal class StartReplyAction(private val msg: GroupUiMessage, private val replyDraft: MutableState<ReplyDraft?>) :
    () -> Unit {
    override fun invoke() {
        startReply(replyDraft, msg)
    }
}
