/*
 * Turns one chat message into a reply draft, replacing any draft already held.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.core.voiceReplyPreview

internal class ReplyToMessage(
    private val msg: UiChatMessage,
    private val replyDraft: MutableState<ReplyDraft?>,
) : () -> Unit {

    override fun invoke() {
        // A missing author name and a missing media kind fall back to fixed defaults, so every
        // draft has both filled in.
        replyDraft.value = ReplyDraft(
            messageId = msg.id,
            authorName = msg.authorName ?: "我",
            preview = when {
                // Voice is checked before text, so a voice message previews its duration; media
                // with blank text gets a fixed label, and any preview is cut to 80 characters.
                msg.mediaKind == "voice" -> voiceReplyPreview(msg.voiceDurationSec)
                msg.text.isNotBlank() -> msg.text
                msg.mediaKind == "image" -> "[图片]"
                msg.mediaKind == "video" -> "[视频]"
                msg.mediaKind == "file" -> "[文件]"
                else -> "[消息]"
            }.take(80),
            kind = msg.mediaKind ?: "text",
        )
    }
}
