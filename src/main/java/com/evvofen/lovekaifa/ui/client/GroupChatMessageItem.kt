/*
 * Renders one row of the group chat list by picking a single visual form for the message at an
 * index. The row optionally shows a time separator, then the first matching kind: a recall notice,
 * call record, system notice, progress report card or ordinary bubble. Action handlers are built
 * once per row via remember and are given the shared state holders, so a handler can change the
 * list, the reply draft, the media viewer or the error state directly.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one row of the group chat list; shared screen state comes in as state holders so the
 * handlers can update it.
 */
internal class GroupChatMessageItem(
    private val items: List<GroupUiMessage>,
    private val messages: SnapshotStateList<GroupUiMessage>,
    private val clientRepository: ClientRepository,
    private val stickToBottom: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val realtimeClient: RealtimeClient,
    private val groupId: String,
    private val lastReportedReadId: MutableState<String?>,
    private val context: Context,
    private val group: MutableState<ClientGroup?>,
    private val mediaViewer: MutableState<MediaViewerTarget?>,
    private val pendingNewMsgCount: MutableIntState,
    private val mediaUploading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val replyDraft: MutableState<ReplyDraft?>,
) {

    /**
     * Declared as an operator extension on LazyItemScope, so a lazy list item block can call the
     * instance with an index.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val m = items[index]
        // The previous message is read from messages, not items. For index 0, getOrNull gives
        // null, and that null is what shouldShowTime receives.
        val prev = messages.getOrNull(index - 1)
        val showTime = shouldShowTime(prev?.timestampMs, m.timestampMs)
        Column(Modifier.fillMaxWidth()) {
            // The separator also needs a non-null timestamp, because formatWeChatTime is given
            // that value.
            if (showTime && m.timestampMs != null) {
                TimeSeparatorChip(formatWeChatTime(m.timestampMs))
                Spacer(Modifier.height(8.dp))
            }

            when {
                m.recalled -> {
                    SystemChip("消息已撤回")
                }

                m.callRecord != null -> {
                    CallRecordChip(m.callRecord)
                }

                // A message counts as system when either side or authorRole is "system". Blank
                // text falls back to a fixed placeholder label.
                m.side == "system" || m.authorRole == "system" -> {
                    val t = m.text
                    SystemChip(if (t.isBlank()) "[系统消息]" else t)
                }

                m.progressReport != null -> {
                    // projectId is null until group has a value, and fallbackAuthor is used only
                    // when authorName is null.
                    ProgressReportCard(
                        report = m.progressReport,
                        fallbackAuthor = m.authorName ?: "开发者",
                        authorAvatarUrl = m.authorAvatar,
                        timestampMs = m.timestampMs,
                        projectId = group.value?.projectId,
                        clientRepository = clientRepository,
                        onOpenMedia = remember { MediaViewerOpener(mediaViewer) },
                        onReviewed = remember(m) { ReplaceProgressReport(messages, m) },
                        onReadSync = remember(m, stickToBottom, scope, listState) {
                            // Keyed on m and the scroll holders, so the handler is rebuilt when
                            // this row shows a different message. A handler that was not rebuilt
                            // would act on a stale message.
                            AppendProgressConfirmTip(
                                m,
                                messages,
                                scope,
                                stickToBottom,
                                pendingNewMsgCount,
                                listState,
                            )
                        },
                    )
                }

                else -> {
                    // isMe is true only when side is exactly "user". The two media handlers are
                    // remembered without keys, so each keeps its first mediaViewer holder for the
                    // life of the row.
                    GroupMessageRow(
                        m,
                        isMe = m.side == "user",
                        onOpenMedia = remember { ShowImageViewer(mediaViewer) },
                        onOpenOtherMedia = remember { MediaViewerOpener(mediaViewer) },
                        onRetry = remember(
                            scope,
                            clientRepository,
                            realtimeClient,
                            groupId,
                            lastReportedReadId,
                            context,
                            m,
                        ) {
                            // The resend handler receives mediaUploading, error and
                            // lastReportedReadId along with the message list, so a retry can
                            // update those shared holders.
                            ResendOutboundAction(
                                m,
                                scope,
                                messages,
                                realtimeClient,
                                groupId,
                                clientRepository,
                                mediaUploading,
                                error,
                                lastReportedReadId,
                                context,
                            )
                        },
                        onReply = remember(m) { StartReplyAction(m, replyDraft) },
                        onRecall = remember(realtimeClient, groupId, scope, clientRepository, m) {
                            // The recall handler is rebuilt per message and receives the list and
                            // error holder, so it can change rows or show a failure.
                            RecallOwnMessageAction(
                                m,
                                realtimeClient,
                                groupId,
                                scope,
                                messages,
                                clientRepository,
                                error,
                            )
                        },
                    )
                }
            }
        }
    }
}
