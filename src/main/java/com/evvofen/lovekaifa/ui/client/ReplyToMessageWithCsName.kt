/*
 * Turns one chat message into a reply draft, replacing any draft already held; a message with no
 * author name is credited to csName.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import com.evvofen.lovekaifa.core.voiceReplyPreview

internal class ReplyToMessageWithCsName(
    private val msg: UiChatMessage,
    private val csName: String,
    private val replyDraft: MutableState<ReplyDraft?>,
) : () -> Unit {

    override fun invoke() {
        replyDraft.value = ReplyDraft(
            messageId = msg.id,
            authorName = msg.authorName ?: csName,
            preview = when {
                // Voice is checked before text, so a voice message always previews its duration;
                // images, videos and files with blank text get a fixed label, and any preview is
                // cut to 80 characters.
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
