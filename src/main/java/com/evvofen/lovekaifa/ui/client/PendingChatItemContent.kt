/*
 * Renders one entry of a pending-session chat list. It shows an optional time separator, then one
 * of a recall notice, case card, call record chip, system chip or message row, chosen from the
 * message's fields. The caller builds one instance with shared state holders and repositories,
 * then invokes it for each index inside a lazy list. For client and cs rows it builds remembered
 * callbacks that write back into those shared MutableState holders, such as the reply draft, media
 * viewer and spec confirmation.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.PendingSession
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget
import kotlinx.coroutines.CoroutineScope

/**
 * Each constructor value is held for the instance's lifetime. The MutableState holders are shared
 * with the caller, so callbacks created here change state that the surrounding screen reads.
 */
internal class PendingChatItemContent(private val items: List<UiChatMessage>,private val messages: SnapshotStateList<UiChatMessage>,private val clientAvatar: String,private val csSignName: String,private val scope: CoroutineScope,private val clientRepository: ClientRepository,private val pendingId: String,private val onOpenPayment: (String) -> Unit,private val realtimeClient: RealtimeClient,private val wsReady: State<Boolean>,private val context: Context,private val csAvatar: String,private val csName: String,private val openCasesTag: MutableState<String?>,private val confirmingSpec: MutableState<Boolean>,private val detail: MutableState<PendingSession?>,private val error: MutableState<String?>,private val profile: MutableState<ClientProfile?>,private val pendingConfirmAfterRealName: MutableState<Boolean>,private val realNameOpen: MutableState<Boolean>,private val mediaViewer: MutableState<MediaViewerTarget?>,private val mediaUploading: MutableState<Boolean>,private val replyDraft: MutableState<ReplyDraft?>) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The current message comes from items, while the neighbour used for the time separator
        // comes from messages at index minus one, so at index 0 previous is null.
        val message = items[index]
        val previous = messages.getOrNull(index - 1)
        val showTime =
            shouldShowTimeSeparator(previous?.timestampMs, message.timestampMs)
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (showTime) {
                // The !! throws if showTime is true for a message whose timestampMs is null.
                TimeSeparatorChip(formatWeChatTime(message.timestampMs!!))
                Spacer(Modifier.height(8.dp))
            }
            // Branch order sets precedence: a recalled message shows only the recall notice even
            // if it also carries a case card, call record or text, and a case card wins over a
            // call record.
            if (message.recalled) {
                SystemChip("消息已撤回")
            } else if (message.caseCard != null) {
                // remember with no keys keeps the first setter built for this item, bound to the
                // openCasesTag holder seen at that time.
                val onOpenCases = remember { OpenCasesTagSetter(openCasesTag) }
                DevelopmentCaseChatCard(message.caseCard, onOpenCases)
            } else if (message.callRecord != null) {
                PendingCallRecordChip(message.callRecord)
            } else if (message.role == "system") {
                SystemChip(message.text)
            } else if (message.role == "user") {
                // A per-message author avatar overrides the client default avatar when present.
                val clientAvatarUrl = message.authorAvatar ?: clientAvatar
                val signature = csSignName
                val signed = confirmingSpec.value
                // pay and confirm are always opposites, both derived from the same detail holder.
                val pay = !canConfirmSpecOrder(detail)
                val confirm = canConfirmSpecOrder(detail)
                // Rebuilt only when scope, repository, pendingId or onOpenPayment change; the
                // state holders are passed as references and are not keys.
                val onPayment = remember(scope, clientRepository, pendingId, onOpenPayment) {
                    ConfirmCsSpecAction(
                        scope,
                        confirmingSpec,
                        detail,
                        error,
                        clientRepository,
                        profile,
                        pendingConfirmAfterRealName,
                        realNameOpen,
                        pendingId,
                        onOpenPayment,
                    )
                }
                val onOpenMedia = remember { SetMediaViewer(mediaViewer) }
                // message is a key, so each message gets its own resend action, and a changed
                // message object rebuilds it.
                val onResend = remember(scope, clientRepository, realtimeClient, pendingId, wsReady, context, message) {
                    ResendOutbound(
                        message,
                        scope,
                        detail,
                        error,
                        messages,
                        realtimeClient,
                        pendingId,
                        clientRepository,
                        mediaUploading,
                        wsReady,
                        context,
                    )
                }
                val onReply = remember(message) {
                    ReplyToMessage(
                        message,
                        replyDraft,
                    )
                }
                // Keyed on message as well, so the recall action is tied to the message this row
                // shows.
                val onRecall = remember(realtimeClient, pendingId, scope, clientRepository, message) {
                    RecallOwnMessage(
                        message,
                        realtimeClient,
                        pendingId,
                        scope,
                        messages,
                        clientRepository,
                        error,
                    )
                }
                // "client" and true put the row on the client's own side. Only this branch gets
                // resend and recall actions.
                MessageRow(
                    message,
                    clientAvatarUrl,
                    "client",
                    true,
                    signature,
                    signed,
                    pay,
                    confirm,
                    onPayment,
                    onOpenMedia,
                    onResend,
                    onReply,
                    onRecall,
                )
            } else {
                // Any role other than "user" or "system" lands here and is drawn as a cs row.
                val csAvatarUrl = message.authorAvatar ?: csAvatar
                val signature = csSignName
                val signed = confirmingSpec.value
                val pay = !canConfirmSpecOrder(detail)
                val confirm = canConfirmSpecOrder(detail)
                // Same keys and arguments as the client-side confirm action, but built through
                // CsRowConfirmCsSpecAction for the cs row.
                val onCsPayment = remember(scope, clientRepository, pendingId, onOpenPayment) {
                    CsRowConfirmCsSpecAction(
                        scope,
                        confirmingSpec,
                        detail,
                        error,
                        clientRepository,
                        profile,
                        pendingConfirmAfterRealName,
                        realNameOpen,
                        pendingId,
                        onOpenPayment,
                    )
                }
                val onCsOpenMedia = remember { SetMediaViewer(mediaViewer) }
                // Keyed on csName too, so a changed cs name yields a new reply action carrying it.
                val onCsReply = remember(message, csName) {
                    ReplyToMessageWithCsName(
                        message,
                        csName,
                        replyDraft,
                    )
                }
                // No resend or recall actions for cs messages.
                MessageRow(
                    message,
                    csAvatarUrl,
                    "cs",
                    false,
                    signature,
                    signed,
                    pay,
                    confirm,
                    onCsPayment,
                    onCsOpenMedia,
                    null,
                    onCsReply,
                    null,
                )
            }
        }
    }
}
