/*
 * Resends a failed outbound chat message once the realtime channel is ready. It polls readiness
 * for up to about five seconds, then picks a voice, media or text resend from the message's media
 * kind and whether its media URL is remote. Each successful dispatch clears the error state. When
 * nothing can be resent, or the channel never becomes ready, the message is marked failed through
 * markOutboundFailed.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.core.RealtimeClient
import kotlinx.coroutines.delay

internal suspend fun awaitRealtimeAndResend(
    realtimeClient: RealtimeClient,
    failed: UiChatMessage,
    pendingId: String,
    failedClientMsgId: String,
    errorState: MutableState<String?>,
    messages: SnapshotStateList<UiChatMessage>,
) {
    // Wait up to 50 x 100 ms for the realtime channel to become ready
    var wait = 0
    // Polls every 100 ms for at most 50 rounds, so about 5 s; if the channel is already ready, the
    // loop does not run at all.
    while (!realtimeClient.ready.value && wait < 50) {
        delay(100)
        wait++
    }
    // Re-checked here because the loop also ends on timeout.
    if (realtimeClient.ready.value) {
        // Duration falls back from voiceDurationSec to the caption parsed as an integer, then to
        // 1: a null voiceDurationSec with caption "7" gives 7, and with caption "abc" gives 1.
        if (isRemoteMediaUrl(failed.mediaUrl) && failed.mediaKind == "voice") {
            realtimeClient.sendPendingVoice(
                pendingId = pendingId,
                src = failed.mediaUrl!!,
                duration = failed.voiceDurationSec ?: failed.mediaCaption?.toIntOrNull() ?: 1,
                clientMsgId = failedClientMsgId,
                mime = failed.mediaMime,
                size = failed.mediaSize,
                name = "voice.m4a",
            )
            errorState.value = null
        } else if (isRemoteMediaUrl(failed.mediaUrl) && (failed.mediaKind == "image" || failed.mediaKind == "video" || failed.mediaKind == "file")) {
            // For the file kind, the caption serves as both caption and fileName; image and video
            // resend with neither.
            realtimeClient.sendPendingMedia(
                pendingId = pendingId,
                kind = failed.mediaKind!!,
                src = failed.mediaUrl!!,
                caption = if (failed.mediaKind == "file") failed.mediaCaption else null,
                clientMsgId = failedClientMsgId,
                fileName = if (failed.mediaKind == "file") failed.mediaCaption else null,
                mime = failed.mediaMime,
                size = failed.mediaSize,
            )
            errorState.value = null
        } else if (failed.text.isNotBlank()) {
            realtimeClient.sendPendingText(pendingId, failed.text, failedClientMsgId)
            errorState.value = null
        } else {
            // Nothing resendable remains, so the message is marked failed with a tap-to-retry
            // prompt.
            markOutboundFailed(
                messages,
                errorState,
                failedClientMsgId,
                "请点击重试发送",
            )
        }
    } else {
        // Reached when readiness never arrived within the wait.
        markOutboundFailed(
            messages,
            errorState,
            failedClientMsgId,
            "实时通道未就绪，请点击重试",
        )
    }
}
