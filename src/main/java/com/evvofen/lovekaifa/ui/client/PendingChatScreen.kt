/*
 * Runs the client's chat with customer service for one pending session, plus the helpers it rests
 * on. PendingChatScreen loads the session detail, the profile and the first page of messages. It
 * then runs collectors for live socket events, read reports at the bottom, keeping the list's end
 * in view, and paging older messages at the top. Own text and media go into the shared
 * SnapshotStateList at once, under a client message id and a Sending status, and are later
 * rewritten in place by id through markOutboundSent, markOutboundFailed or patchMessage. Spec-card
 * confirmation waits for real-name verification before it creates the order and opens payment.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.core.MediaUrl
import com.evvofen.lovekaifa.core.MessageSeq
import com.evvofen.lovekaifa.core.ProjectCategoryStore
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.core.WebRtcCallManager
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase
import com.evvofen.lovekaifa.data.MessageReplyRef
import com.evvofen.lovekaifa.data.PendingMessage
import com.evvofen.lovekaifa.data.PendingSession
import com.evvofen.lovekaifa.data.ProjectSpec
import com.evvofen.lovekaifa.ui.components.RoleAvatar
import com.evvofen.lovekaifa.ui.components.ChatAttachIds
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget
import com.evvofen.lovekaifa.ui.theme.LoginColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/**
 * The chat with customer service of one pending session: text over the websocket, marked sent on
 * its ack; resend, recall, quote-reply and copy; older pages on scrolling up; read reports at the
 * bottom.
 */
@Composable
fun PendingChatScreen(
    clientRepository: ClientRepository,
    realtimeClient: RealtimeClient,
    pendingId: String,
    intent: String?,
    onBack: () -> Unit,
    onOpenPayment: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on pendingId, so another session starts with an empty list; the states below are
    // remembered without a key and carry over if pendingId changes.
    val messages = remember(pendingId) { mutableStateListOf<UiChatMessage>() }
    val listState = rememberLazyListState()
    val detail = remember { mutableStateOf<PendingSession?>(null) }
    val profile = remember { mutableStateOf<ClientProfile?>(null) }
    // Holds the per-screen input, flags and counters that the collectors and the loaders below
    // read and write.
    val chat = remember { ChatScreenState() }
    val error = chat.error
    val openCasesTag = remember { mutableStateOf<String?>(null) }
    var openCase by remember { mutableStateOf<DevelopmentCase?>(null) }
    val confirmingSpec = remember { mutableStateOf(false) }
    val pendingConfirmAfterRealName = remember { mutableStateOf(false) }
    val realNameOpen = remember { mutableStateOf(false) }
    // Socket readiness as Compose state; the item content gets it, and the send paths pick socket
    // or REST from realtimeClient.ready.
    val wsReady = realtimeClient.ready.collectAsState()
    var input by chat.input
    val keyboardController = LocalSoftwareKeyboardController.current

    // Until the profile and the detail load, names fall back to fixed labels and avatars to empty
    // strings.
    val clientName = profile.value?.name ?: "我"
    val clientAvatar = profile.value?.avatar.orEmpty()
    val csName = detail.value?.csName ?: "客服"
    val csAvatar = detail.value?.csAvatar.orEmpty()

    // While the chat is open its messages are read as they come, and opening it clears its count.
    DisposableEffect(pendingId) {
        val unread = LoveKaifaApp.instance.unreadStore
        unread.open(pendingId)
        // Disposing, on leaving or on a new pendingId, calls open(null) before the next effect
        // opens the new id.
        onDispose { unread.open(null) }
    }
    LaunchedEffect(pendingId) {
        // Detail and profile load before the first page so pendingMessageToUi can fill author
        // names and avatars from them; a failed load leaves the value null and the fallbacks stay.
        runCatching { clientRepository.pendingDetail(pendingId) }.onSuccess { detail.value = it }
        runCatching { clientRepository.profile() }.onSuccess { profile.value = it }
        // The mapper drops every history message that pendingMessageToUi turns into null.
        chat.loadFirstPage(messages, { it.id }, { clientRepository.pendingMessages(pendingId) }) { list ->
            list.mapNotNull { pendingMessageToUi(it, detail.value, profile.value) }
        }
    }
    // The names and avatars are keys, so the event collector restarts with the real ones once
    // detail and profile arrive.
    LaunchedEffect(pendingId, clientName, csName, clientAvatar, csAvatar) {
        realtimeClient.events.collect(
            PendingChatCollector(
                pendingId, messages, clientName, csName, clientAvatar, csAvatar, scope, realtimeClient, this, chat.stickToBottom, listState, error,
            ),
        )
    }
    // Scroll positions at the bottom drive read reports through PendingChatReadCollector, which
    // gets lastReportedReadId for reportPendingRead's dedupe.
    LaunchedEffect(listState) {
        listState.scrollingAtBottomFlow().collect(
            PendingChatReadCollector(
                chat.stickToBottom, chat.pendingNewMsgCount, pendingId, realtimeClient, scope, messages, chat.lastReportedReadId, clientRepository,
            ),
        )
    }
    LaunchedEffect(listState) {
        // While stuck to the bottom, any change of the list's end keeps it in view.
        pendingChatBottomFilterFlow(listState.endChangesFlow(messages), messages, chat.stickToBottom).collect(PendingChatScrollCollector(listState))
    }
    // The top position feeds OlderMessagesCollector with the in-flight, armed and loading flags
    // that loadOlderPendingMessages checks and resets.
    LaunchedEffect(listState) {
        listState.topPositionFlow().collect(
            OlderMessagesCollector(
                chat.olderLoadInFlight, chat.olderLoadArmed, chat.loading, chat.stickToBottom, chat.hasMoreOlder, clientRepository, pendingId,
                listState, messages, context, chat.loadingOlder, detail, profile, chat.handledMsgCount,
            ),
        )
    }
    CountNewMessagesEffect(chat, messages)

    fun send() {
        val text = input
        // Blank input sends nothing and keeps the reply draft.
        if (text.isBlank()) return
        val draft = chat.replyDraft.value
        // Without an authed user id the client message id is built on the fixed prefix "client".
        val clientMsgId = RealtimeClient.newClientMsgId(realtimeClient.authedUserId ?: "client")
        messages.add(
            UiChatMessage(
                id = clientMsgId,
                seq = MessageSeq.nextOptimistic(maxSeq(messages)),
                text = text,
                role = "user",
                timestampMs = System.currentTimeMillis(),
                authorName = clientName,
                authorAvatar = clientAvatar,
                sendStatus = OutboundSendStatus.Sending,
                replyTo = draft?.messageId,
                reply = draft?.let { MessageReplyRef(messageId = it.messageId, authorName = it.authorName, kind = it.kind, text = it.preview) },
            ),
        )
        // The same clientMsgId goes to the server, so its ack can find this row through
        // markOutboundSent and swap in the server id.
        realtimeClient.sendPendingText(pendingId, text, clientMsgId, replyTo = draft?.messageId)
        input = ""
        chat.replyDraft.value = null
        // Sticking to the bottom lets the end-of-list collector bring the new message into view.
        chat.stickToBottom.value = true
        scope.launch { keepImeAfterSend(chat.inputFocusRequester, keyboardController) }
    }

    /**
     * A picked attachment or a recorded voice (with its length) shows at once with its upload's
     * progress, and goes out once uploaded.
     */
    fun sendMedia(media: PreparedChatMedia, localUri: String, durationSec: Int? = null) {
        val clientMsgId = RealtimeClient.newClientMsgId(realtimeClient.authedUserId ?: "client")
        // The size reported to the server is the prepared byte count, not the size of the original
        // file.
        val size = media.bytes.size.toLong()
        messages.add(
            UiChatMessage(
                id = clientMsgId,
                seq = MessageSeq.nextOptimistic(maxSeq(messages)),
                text = "",
                role = "user",
                timestampMs = System.currentTimeMillis(),
                authorName = clientName,
                authorAvatar = clientAvatar,
                mediaKind = media.kind,
                mediaCaption = media.fileName,
                mediaMime = media.mime,
                mediaSize = size,
                voiceDurationSec = durationSec,
                sendStatus = OutboundSendStatus.Sending,
                localMediaUri = localUri,
                uploadProgress = 0f,
            ),
        )
        chat.stickToBottom.value = true
        // Progress and the final URL are patched into the row by clientMsgId; if that id is gone,
        // patchMessage does nothing.
        scope.uploadChatMedia(
            clientRepository, media, chat.mediaUploading,
            onProgress = { p -> patchMessage(messages, clientMsgId) { it.copy(uploadProgress = p) } },
            onUploaded = { url ->
                patchMessage(messages, clientMsgId) { it.copy(mediaUrl = url, uploadProgress = null) }
                if (durationSec != null) {
                    // A duration marks a voice recording; any other media goes through
                    // sendPendingMedia with its kind.
                    realtimeClient.sendPendingVoice(pendingId, url, durationSec, clientMsgId, media.mime, size, media.fileName)
                } else {
                    realtimeClient.sendPendingMedia(pendingId, media.kind, url, clientMsgId = clientMsgId, fileName = media.fileName, mime = media.mime, size = size)
                }
            },
            onFailed = { markOutboundFailed(messages, error, clientMsgId, it) },
        )
    }

    // Messages are passed twice, as PendingChatItemContent takes them.
    val itemContent = PendingChatItemContent(
        messages, messages, clientAvatar, csName, scope, clientRepository, pendingId, onOpenPayment, realtimeClient, wsReady,
        context, csAvatar, csName, openCasesTag, confirmingSpec, detail, error, profile, pendingConfirmAfterRealName,
        realNameOpen, chat.mediaViewer, chat.mediaUploading, chat.replyDraft,
    )
    ChatScreenFrame(
        chat, listState, "pending_chat_list", ::scrollToBottomFully, ::send, ::sendMedia,
        onAttachItem = { item ->
            // The call items call the session's agent.
            val cs = detail.value
            if ((item.id == ChatAttachIds.Voice || item.id == ChatAttachIds.VideoCall) && !cs?.csId.isNullOrBlank()) {
                // The attach panel closes before the call starts.
                chat.attachOpen.value = false
                // The check above means cs and its csId are non-null here.
                WebRtcCallManager.startCall(
                    context, cs!!.csId!!, isVideo = item.id == ChatAttachIds.VideoCall, pendingId = pendingId,
                    peerName = cs.csName, peerAvatar = cs.csAvatar, peerRole = "cs",
                )
            }
        },
        topBar = {
            ChatTopBar("pending_chat_back", onBack) {
                Column(Modifier.weight(1f)) {
                    Text(csName, color = LoginColors.Title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // The session's intent shows as a second line only when it is non-blank.
                    intent?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = SubMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
        items = { itemsIndexed(messages, key = { _, m -> m.id }) { index, _ -> itemContent(this, index) } },
    ) {
        // A tag's cases and a case's detail open over the chat.
        openCasesTag.value?.let { tag ->
            CasesTagDrawerScreen(clientRepository, tag, onBack = { openCasesTag.value = null }, onOpenCase = { openCase = it })
        }
        // The case detail is drawn after the tag drawer, so it sits over it when both are open.
        openCase?.let { dc ->
            DevCaseDetailScreen(clientRepository, dc.id, preview = dc, onBack = { openCase = null })
        }
    }
    // The spec's confirm waits for the real name; once verified it runs.
    if (realNameOpen.value) {
        RealNameDialog(
            clientRepository,
            onDismiss = { realNameOpen.value = false },
            onVerified = {
                scope.launch {
                    // Gets the flags that confirmCsSpec set before it opened the dialog, so the
                    // confirm can resume with a fresh profile.
                    refreshProfileThenConfirm(scope, clientRepository, profile, pendingConfirmAfterRealName, confirmingSpec, pendingId, onOpenPayment, error, detail)
                }
            },
        )
    }
}

/**
 * One message of the chat: the avatar, the bubble with its quote below, the send status of one's
 * own message (its retry resends) and the long-press menu (quote, copy, recall). A spec card
 * confirms or pays through onPayment; an image or video shows as its thumbnail, a voice as its
 * bubble with playback and a file as its bubble; onOpenMedia opens an image, video or file.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    msg: UiChatMessage,
    avatarUrl: String,
    side: String,
    isMine: Boolean,
    csSignName: String,
    confirming: Boolean,
    pay: Boolean,
    confirm: Boolean,
    onPayment: () -> Unit,
    onOpenMedia: (MediaViewerTarget) -> Unit,
    onResend: (() -> Unit)?,
    onReply: () -> Unit,
    onRecall: (() -> Unit)?,
) {
    // Each row keeps its own menu state, opened by a long press on any bubble kind.
    var menuOpen by remember { mutableStateOf(false) }
    val onCopy = rememberCopyMessageAction(msg.text, msg.mediaKind, msg.mediaUrl, msg.mediaCaption)
    // Only a message the server has can be quoted or recalled.
    val sent = msg.sendStatus == null
    // Cards draw as their one-line label here.
    val bubbleText = msg.text.ifBlank { replyPreviewText(msg.mediaKind ?: if (msg.spec != null) "spec" else null, null, msg.mediaUrl) }
    // Own messages align right with the avatar after the bubble; others align left with the avatar
    // first.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
    ) {
        if (!isMine) {
            RoleAvatar(avatarUrl, side, msg.authorName, size = 38.dp)
            Spacer(Modifier.width(8.dp))
        }
        // weight with fill = false lets the bubble column shrink to its content but never push the
        // avatar out of the row.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A voice bubble shows its own status.
                if (isMine && msg.mediaKind != "voice") OutboundTextStatus(msg.sendStatus, onRetry = { onResend?.invoke() }, modifier = Modifier.testTag("send_status"))
                Box {
                    MessageWithQuoteBelow(msg.reply, alignEnd = isMine) {
                        // A spec wins over any media kind; an unknown or missing kind ends in the
                        // plain text bubble.
                        if (msg.spec != null) {
                            SpecCard(msg.spec, msg.specVariant, csSignName, confirming, pay, confirm, onPayment, onLongClick = { menuOpen = true })
                        } else if (msg.mediaKind == "image" || msg.mediaKind == "video") {
                            Box(
                                modifier = Modifier
                                    .size(160.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Color(0xFFE5E5E5))
                                    .combinedClickable(
                                        onClick = {
                                            msg.mediaUrl?.let { val url = MediaUrl.resolve(it) ?: it; onOpenMedia(if (msg.mediaKind == "image") MediaViewerTarget.Image(url) else MediaViewerTarget.Video(url)) }
                                        },
                                        onLongClick = { menuOpen = true },
                                    )
                                    .testTag("chat_media"),
                            ) {
                                if (msg.mediaKind == "image") {
                                    // The resolved server URL is preferred; during upload the
                                    // local URI shows instead.
                                    AsyncImage(model = MediaUrl.resolve(msg.mediaUrl) ?: msg.localMediaUri, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                                } else {
                                    Icon(Icons.Outlined.PlayCircle, contentDescription = null, tint = Color.White, modifier = Modifier.align(Alignment.Center).size(40.dp))
                                }
                                // Draws over the thumbnail, so the send status and retry of images
                                // and videos sit on the media itself.
                                OutboundMediaOverlay(msg.sendStatus, msg.uploadProgress, onRetry = { onResend?.invoke() })
                            }
                        } else if (msg.mediaKind == "file") {
                            ChatFileBubble(
                                msg,
                                onOpen = {
                                    msg.mediaUrl?.let { onOpenMedia(MediaViewerTarget.File(MediaUrl.resolve(it) ?: it, msg.mediaCaption ?: "文件", msg.mediaMime, msg.mediaSize)) }
                                },
                                onLongClick = { menuOpen = true },
                                onResend = { onResend?.invoke() },
                            )
                        } else if (msg.mediaKind == "voice") {
                            VoiceBubble(
                                filePath = msg.localMediaUri ?: MediaUrl.resolve(msg.mediaUrl),
                                durationSec = msg.voiceDurationSec ?: 1,
                                isMine = isMine,
                                status = msg.sendStatus,
                                progress = msg.uploadProgress,
                                onRetry = { onResend?.invoke() },
                                modifier = Modifier.testTag("chat_voice"),
                            )
                        } else Text(
                            bubbleText,
                            color = if (isMine) LoginColors.ButtonTextOnDark else LoginColors.Title,
                            fontSize = 15.sp,
                            modifier = Modifier
                                .widthIn(max = 260.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (isMine) LoginColors.ButtonEnabled else Color.White)
                                .combinedClickable(onClick = {}, onLongClick = { menuOpen = true })
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                        )
                    }
                    // takeIf passes reply and recall as null while the message is unsent; copy is
                    // always passed.
                    MessageActionMenu(
                        expanded = menuOpen,
                        onDismiss = { menuOpen = false },
                        onReply = onReply.takeIf { sent },
                        onCopy = onCopy,
                        onRecall = onRecall?.takeIf { sent },
                        isMine = isMine,
                    )
                }
            }
        }
        if (isMine) {
            Spacer(Modifier.width(8.dp))
            RoleAvatar(avatarUrl, side, msg.authorName, size = 38.dp)
        }
    }
}

/** The spec of the project; customer service's card confirms it into an order, then leads to paying. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SpecCard(
    spec: ProjectSpec,
    variant: SpecCardVariant?,
    csSignName: String,
    confirming: Boolean,
    pay: Boolean,
    confirm: Boolean,
    onPayment: () -> Unit,
    onLongClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .combinedClickable(onClick = {}, onLongClick = onLongClick)
            .padding(14.dp)
            .testTag("spec_card"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A blank project name falls back to a fixed title.
        Text(spec.projectName.ifBlank { "需求方案" }, color = LoginColors.Title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(ProjectCategoryStore.titleOf(spec.category), color = SubMuted, fontSize = 12.sp)
        // Only non-blank values print: with budget "5000" and the price and duration blank, the
        // card shows the single line 预算：5000.
        listOf("预算" to spec.budget, "报价" to spec.estimatedPrice, "工期" to spec.estimatedDuration)
            .filter { it.second.isNotBlank() }
            .forEach { (label, value) -> Text("$label：$value", color = LoginColors.Title, fontSize = 14.sp) }
        // Only the customer-service variant shows the signature and the action button; other
        // variants show the spec alone.
        if (variant == SpecCardVariant.Cs) {
            Text(csSignName, color = SubMuted, fontSize = 12.sp)
            // The label is chosen in order: while confirming the processing text, else pay when
            // pay is set, else confirm; the click is disabled while confirming.
            if (pay || confirm) {
                Text(
                    if (confirming) "处理中..." else if (pay) "去支付" else "确认方案",
                    color = LoginColors.ButtonTextOnDark,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (confirming) LoginColors.ButtonDisabled else LoginColors.ButtonEnabled)
                        .clickable(enabled = !confirming, onClick = onPayment)
                        .padding(vertical = 8.dp)
                        .testTag("spec_confirm"),
                )
            }
        }
    }
}

/**
 * A centered, muted time line between messages.
 */
@Composable
internal fun TimeSeparatorChip(text: String) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(text, color = SubMuted, fontSize = 12.sp)
    }
}

/**
 * A centered pill for local or system notes such as the joined tip.
 */
@Composable
internal fun SystemChip(text: String) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text,
            color = LoginColors.Subtitle,
            fontSize = 12.sp,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0x0F000000)).padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

@Composable
internal fun PendingCallRecordChip(record: PendingCallRecordUi) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // callType "video" takes the camera icon; any other value, blank included, takes the phone
        // icon.
        Icon(if (record.callType == "video") Icons.Outlined.Videocam else Icons.Outlined.Call, contentDescription = null, tint = SubMuted, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text(record.text, color = LoginColors.Subtitle, fontSize = 12.sp)
    }
}

// ---- the messages ----

/** A history message as the chat shows it; null for one with nothing to show. */
private fun pendingMessageToUi(m: PendingMessage, detail: PendingSession?, profile: ClientProfile?): UiChatMessage? {
    // messageId is preferred over id; a message with neither, or only a blank one, is dropped.
    val id = (m.messageId ?: m.id)?.takeIf { it.isNotBlank() } ?: return null
    // The content goes through its JSON string into an org.json object; non-object content leaves
    // it null and the message only survives if recalled.
    val content = (m.content as? JsonObject)?.let { JSONObject(it.toString()) }
    // authorRole is preferred over role; with neither, the empty role maps to "cs".
    val role = mapAuthorRole(m.authorRole ?: m.role.orEmpty())
    // Case-insensitive, and false when there is no content.
    val recalled = content?.optString("kind").equals("recalled", ignoreCase = true)
    val media = contentMediaFromJson(content)
    val spec = parseProjectSpecFromJsonObject(content)
    val caseCard = parseDevelopmentCaseCard(content)
    val callRecord = pendingCallFromJson(content)
    // A call record's text wins; cards and media carry no text; otherwise the content's "text" is
    // used.
    val text = callRecord?.text ?: if (spec != null || media != null || caseCard != null) "" else extractText(content).orEmpty()
    // A recalled message is kept even when empty, so its recalled state can still show; anything
    // else with nothing to draw returns null.
    if (!recalled && text.isBlank() && media == null && spec == null && caseCard == null) return null
    val mine = role == "user"
    return UiChatMessage(
        id = id,
        seq = m.seq,
        text = text,
        role = role,
        timestampMs = m.createdAt?.let(::parseTimestampMs),
        authorName = m.authorName ?: if (mine) profile?.name else detail?.csName,
        authorAvatar = (if (mine) profile?.avatar else detail?.csAvatar)?.takeIf { it.isNotBlank() },
        mediaKind = media?.kind,
        mediaUrl = media?.url,
        mediaCaption = media?.displayName,
        mediaMime = media?.mime,
        mediaSize = media?.size,
        voiceDurationSec = media?.durationSec,
        spec = spec?.first,
        specVariant = spec?.second ?: if (role == "cs") SpecCardVariant.Cs else SpecCardVariant.Ai,
        caseCard = caseCard,
        callRecord = callRecord,
        replyTo = m.replyTo ?: m.reply?.messageId,
        reply = m.reply,
        recalled = recalled,
    )
}

/** Adds the message, or puts it in place of the one with its id. */
internal fun appendUnique(messages: SnapshotStateList<UiChatMessage>, msg: UiChatMessage) {
    // Replacing in place keeps the row's position, so a repeated event with the same id never
    // duplicates it.
    val i = messages.indexOfFirst { it.id == msg.id }
    if (i >= 0) messages[i] = msg else messages.add(msg)
}

internal fun maxSeq(messages: List<UiChatMessage>): Long = MessageSeq.maxOf(messages.map { it.seq })

/** The local message takes the server's id, time and seq and stops showing a status. */
internal fun markOutboundSent(
    messages: SnapshotStateList<UiChatMessage>,
    clientMsgId: String,
    messageId: String?,
    timestampMs: Long?,
    seq: Long? = null,
) {
    // Null time or seq from the ack keeps the local values; the row changes id, so its list key
    // changes too.
    markSentInPlace(messages, { it.id }, clientMsgId, messageId) { m, id ->
        m.copy(id = id, sendStatus = null, timestampMs = timestampMs ?: m.timestampMs, seq = seq ?: m.seq)
    }
}

internal fun markOutboundFailed(messages: SnapshotStateList<UiChatMessage>, error: MutableState<String?>, clientMsgId: String, reason: String) {
    // The failed row stays in the list for a retry; the error is set even when the id is no longer
    // there.
    patchMessage(messages, clientMsgId) { it.copy(sendStatus = OutboundSendStatus.Failed) }
    error.value = reason
}

internal fun applyRecalled(messages: SnapshotStateList<UiChatMessage>, mid: String, clientMsgId: String?, seq: Long?) {
    // Matching is by the non-blank server id or the client id, then by seq: a recall with blank
    // mid, null clientMsgId and seq 42 flags the row with seq 42; with a null seq nothing matches.
    val i = messages.indexOfFirst { (mid.isNotBlank() && it.id == mid) || (clientMsgId != null && it.id == clientMsgId) }
        .takeIf { it >= 0 } ?: messages.indexOfFirst { seq != null && it.seq == seq }
    // Only the first match is flagged, and the row keeps its content.
    if (i >= 0) messages[i] = messages[i].copy(recalled = true)
}

internal fun patchMessage(messages: SnapshotStateList<UiChatMessage>, id: String, transform: (UiChatMessage) -> UiChatMessage) {
    val i = messages.indexOfFirst { it.id == id }
    // A missing id is a no-op, so late progress for a replaced row changes nothing.
    if (i >= 0) messages[i] = transform(messages[i])
}

/**
 * A fixed id keeps the tip to a single row and lets appendUnique and the check below find it.
 */
private const val CS_JOINED_ID = "local-cs-joined"

/** The agent's first message in this chat gets a tip above it that customer service has joined. */
internal fun ensureCsJoined(messages: SnapshotStateList<UiChatMessage>) {
    // Once inserted, the tip is never added again.
    if (messages.any { it.id == CS_JOINED_ID }) return
    val first = messages.indexOfFirst { it.role == "cs" }
    // The tip goes in only while exactly one "cs" message exists: a history already holding two
    // agent messages never gets it.
    if (first < 0 || messages.subList(first + 1, messages.size).any { it.role == "cs" }) return
    // With [user, cs] it becomes [user, tip, cs]; the tip takes the agent message's time, so the
    // time separators stay in order.
    messages.add(first, UiChatMessage(id = CS_JOINED_ID, text = "客服已接入", role = "system", timestampMs = messages[first].timestampMs))
}

/** "user" for the client, "system", or "cs" for anyone else. */
internal fun mapAuthorRole(role: String): String = when (role.trim().lowercase()) {
    "client", "user", "customer" -> "user"
    "system" -> "system"
    else -> "cs"
}

/** Epoch seconds or milliseconds, or an ISO-8601 / "yyyy-MM-dd HH:mm:ss" time. */
internal fun parseTimestampMs(raw: String): Long? {
    val s = raw.trim()
    if (s.isEmpty()) return null
    // Numbers below 100_000_000_000 count as seconds: 1700000000 becomes 1700000000000, while
    // 1700000000000 is kept as is.
    s.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
    // Patterns are tried in order, with the zoned forms first; the last one has no zone and is
    // read in the device's default time zone.
    for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss")) {
        runCatching { SimpleDateFormat(pattern, Locale.US).parse(s) }.getOrNull()?.let { return it.time }
    }
    return null
}

/**
 * A blank or missing "text" gives null.
 */
internal fun extractText(content: JSONObject?): String? = content?.optString("text")?.takeIf { it.isNotBlank() }

internal fun wsContentObject(payload: JSONObject): JSONObject? = wsPayloadContent(payload)

/** An image, video, file or voice content as its attachment. */
internal fun contentMediaFromJson(content: JSONObject?): ChatMedia? {
    // Only these four kinds count as media, matched after lowercasing.
    val o = content ?: return null
    val kind = o.optString("kind").lowercase()
    if (kind !in listOf("image", "video", "file", "voice")) return null
    // "src" is preferred over "url"; media without either is not treated as media.
    val url = o.optString("src").ifBlank { o.optString("url") }.takeIf { it.isNotBlank() } ?: return null
    return ChatMedia(
        kind = kind,
        url = url,
        displayName = o.optString("name").ifBlank { o.optString("caption") }.takeIf { it.isNotBlank() },
        mime = o.optString("mime").takeIf { it.isNotBlank() },
        size = o.optLong("size").takeIf { it > 0 },
        durationSec = o.optInt("duration").takeIf { it > 0 },
    )
}

/** A spec card's content: the spec, and the variant when the content names it. */
internal fun parseProjectSpecFromJsonObject(content: JSONObject?): Pair<ProjectSpec, SpecCardVariant?>? {
    // Unlike the media kinds, "spec" must match exactly, case included.
    val o = content?.takeIf { it.optString("kind") == "spec" } ?: return null
    val spec = ProjectSpec(
        projectName = o.optString("projectName"),
        category = o.optString("category").ifBlank { "backend" },
        budget = o.optString("budget"),
        level = o.optString("level").ifBlank { "B" },
        estimatedPrice = o.optString("estimatedPrice"),
        estimatedDuration = o.optString("estimatedDuration"),
        requirementsMd = o.optString("requirementsMd"),
    )
    // The variant is matched by enum name, ignoring case; an unknown or missing one gives null and
    // pendingMessageToUi picks by role.
    return spec to SpecCardVariant.entries.firstOrNull { it.name.equals(o.optString("variant"), ignoreCase = true) }
}

/** A call-record content (kind "call"). */
internal fun pendingCallFromJson(content: JSONObject?): PendingCallRecordUi? {
    // A record without "durationSec" gets 0, and one without text gets the fixed label 通话记录.
    val o = content?.takeIf { it.optString("kind") == "call" } ?: return null
    return PendingCallRecordUi(
        callType = o.optString("callType"),
        status = o.optString("status"),
        durationSec = o.optInt("durationSec"),
        text = o.optString("text").ifBlank { "通话记录" },
    )
}

// ---- time ----

/** A time line above a message that comes five minutes or more after the one before it. */
internal fun shouldShowTimeSeparator(prevMs: Long?, ms: Long?): Boolean =
    ms != null && (prevMs == null || ms - prevMs >= 5 * 60_000L)

/** 14:05 today, 昨天 14:05, 星期三 14:05 within the week, 5月20日 14:05 this year, else with the year. */
internal fun formatWeChatTime(ms: Long): String {
    // Works on a clone, so now and t keep their own times.
    fun dayStart(c: Calendar) = (c.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    val now = Calendar.getInstance()
    val t = Calendar.getInstance().apply { timeInMillis = ms }
    // Days count between local midnights: at 00:10 a message from 23:50 the evening before gives
    // 1, so it shows as 昨天 23:50.
    val days = ((dayStart(now) - dayStart(t)) / 86_400_000L).toInt()
    val hm = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(ms))
    return when {
        // Today and any future time show only hours and minutes.
        days <= 0 -> hm
        days == 1 -> "昨天 $hm"
        // Days 2 through 6 show the weekday name in Chinese.
        days < 7 -> SimpleDateFormat("EEEE HH:mm", Locale.CHINA).format(Date(ms))
        t.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(ms))
        else -> SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(Date(ms))
    }
}

// ---- the list ----

internal suspend fun scrollToBottom(listState: LazyListState) {
    // Counts every row of the list, separators and chips included, and animates to the last one.
    val last = listState.layoutInfo.totalItemsCount - 1
    if (last >= 0) listState.animateScrollToItem(last)
}

/** To the last row and, when it is taller than the list, to its end. */
internal suspend fun scrollToBottomFully(listState: LazyListState) {
    val last = listState.layoutInfo.totalItemsCount - 1
    if (last < 0) return
    // scrollToItem puts the last row's top at the top; scrollBy one viewport height then moves to
    // its end, and the list stops where its content ends.
    listState.scrollToItem(last)
    listState.scrollBy(listState.layoutInfo.viewportSize.height.toFloat())
}

/** The last message the server has is reported read, once: over the socket, else over REST. */
internal fun reportPendingRead(
    pendingId: String,
    realtimeClient: RealtimeClient,
    scope: CoroutineScope,
    messages: SnapshotStateList<UiChatMessage>,
    lastReportedReadId: MutableState<String?>,
    clientRepository: ClientRepository,
) {
    // Unsent messages and system rows such as the joined tip are never reported.
    val last = messages.lastOrNull { it.sendStatus == null && it.role != "system" } ?: return
    if (last.id == lastReportedReadId.value) return
    // The id is recorded before sending; a failed REST call is ignored and the id stays recorded.
    lastReportedReadId.value = last.id
    if (realtimeClient.ready.value) {
        realtimeClient.sendPendingRead(pendingId, last.id)
    } else {
        scope.launch { runCatching { clientRepository.markPendingRead(pendingId, last.id) } }
    }
}

/** The page before the oldest message, put above it with the visible row kept in place. */
internal suspend fun loadOlderPendingMessages(
    clientRepository: ClientRepository,
    pendingId: String,
    listState: LazyListState,
    messages: SnapshotStateList<UiChatMessage>,
    context: Context,
    loadingOlderState: MutableState<Boolean>,
    detailState: MutableState<PendingSession?>,
    profileState: MutableState<ClientProfile?>,
    handledMsgCountState: MutableIntState,
    olderLoadInFlight: AtomicBoolean,
    hasMoreOlderState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    olderLoadArmedState: MutableState<Boolean>,
) {
    // Returns while the first page loads or while another older-page load holds the flag;
    // compareAndSet claims it atomically.
    if (loadingState.value || !olderLoadInFlight.compareAndSet(false, true)) return
    loadingOlderState.value = true
    try {
        // The oldest server message is the cursor; returning here still runs finally and leaves
        // the armed flag as it was.
        val oldest = messages.firstOrNull { it.sendStatus == null && it.role != "system" } ?: return
        val page = clientRepository.pendingMessages(pendingId, before = oldest.id)
        val older = page.list.mapNotNull { pendingMessageToUi(it, detailState.value, profileState.value) }
            .filter { o -> messages.none { it.id == o.id } }
        // With total 45 and a page of 20 more are expected; a page as large as total ends paging.
        hasMoreOlderState.value = page.total > page.list.size
        if (older.isNotEmpty()) {
            val index = listState.firstVisibleItemIndex
            val offset = listState.firstVisibleItemScrollOffset
            messages.addAll(0, older)
            handledMsgCountState.intValue += older.size
            // Shifting the index by the prepended count keeps the same row in view: index 3 at
            // offset 40 with 20 rows added becomes index 23 at offset 40.
            listState.scrollToItem(index + older.size, offset)
        }
        // The next page waits until the list is scrolled away from the top again.
        olderLoadArmedState.value = false
    } catch (e: Exception) {
        // A failed load shows a toast and leaves the armed flag unchanged.
        Toast.makeText(context, e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
    } finally {
        // Both flags clear on every path, so the next top position can try again.
        loadingOlderState.value = false
        olderLoadInFlight.set(false)
    }
}

/** One's own message the server has: recalled over the socket when it is up, else over REST. */
internal fun recallOwnMessage(
    realtimeClient: RealtimeClient?,
    pendingId: String,
    scope: CoroutineScope,
    messages: SnapshotStateList<UiChatMessage>,
    clientRepository: ClientRepository,
    error: MutableState<String?>,
    msg: UiChatMessage,
) {
    // An unsent message has no server id and is not recalled.
    if (msg.sendStatus != null) return
    if (realtimeClient != null && realtimeClient.ready.value) {
        // The socket path leaves the list unchanged here.
        realtimeClient.sendRecall(messageId = msg.id, pendingId = pendingId)
        return
    }
    scope.launch {
        // After a REST recall the row is flagged locally, by id or by seq.
        runCatching { clientRepository.recallPendingMessage(pendingId, msg.id) }
            .onSuccess { applyRecalled(messages, msg.id, null, msg.seq) }
            .onFailure { error.value = it.message ?: "撤回失败" }
    }
}

/**
 * A failed message goes out again under its own client message id. An attachment not uploaded yet
 * (the rest of the parameters) is for the attachments' code, which is not here yet.
 */
internal fun resendOutbound(
    scope: CoroutineScope,
    detail: MutableState<PendingSession?>,
    error: MutableState<String?>,
    messages: SnapshotStateList<UiChatMessage>,
    realtimeClient: RealtimeClient?,
    pendingId: String,
    clientRepository: ClientRepository,
    mediaUploading: MutableState<Boolean>,
    wsReady: State<Boolean>,
    context: Context,
    msg: UiChatMessage,
) {
    // Without a realtime client nothing happens and the message keeps its Failed status.
    val rt = realtimeClient ?: return
    // The Sending status shows at once, before the resend is attempted.
    patchMessage(messages, msg.id) { it.copy(sendStatus = OutboundSendStatus.Sending) }
    // msg.id is still the client message id, since only an acked message takes the server id.
    scope.launch { awaitRealtimeAndResend(rt, msg, pendingId, msg.id, error, messages) }
}

// ---- the spec card's confirm ----

/** The spec card asks for a confirm until the session has its order; then it leads to paying. */
internal fun canConfirmSpecOrder(detail: MutableState<PendingSession?>): Boolean =
    detail.value?.paymentOrderId.isNullOrBlank()

/** The confirm needs the real name: without it the real-name dialog opens and the confirm waits. */
internal fun confirmCsSpec(
    scope: CoroutineScope,
    confirmingSpec: MutableState<Boolean>,
    detail: MutableState<PendingSession?>,
    error: MutableState<String?>,
    clientRepository: ClientRepository,
    profile: MutableState<ClientProfile?>,
    pendingConfirmAfterRealName: MutableState<Boolean>,
    realNameOpen: MutableState<Boolean>,
    pendingId: String,
    onOpenPayment: (String) -> Unit,
) {
    // A confirm already running is not started twice.
    if (confirmingSpec.value) return
    // A profile that has not loaded counts as unverified, so the dialog opens.
    if (profile.value?.realNameVerified != true) {
        // Marks the confirm as waiting, for the verified path to run it.
        pendingConfirmAfterRealName.value = true
        realNameOpen.value = true
        return
    }
    doConfirmCsSpec(scope, confirmingSpec, clientRepository, pendingId, onOpenPayment, error, detail)
}

/** The session's order from its last spec card, then its payment. */
internal fun doConfirmCsSpec(
    scope: CoroutineScope,
    confirmingSpec: MutableState<Boolean>,
    clientRepository: ClientRepository,
    pendingId: String,
    onOpenPayment: (String) -> Unit,
    error: MutableState<String?>,
    detail: MutableState<PendingSession?>,
) {
    // Set before launching, so a second tap in the same frame returns at the guard in
    // confirmCsSpec.
    confirmingSpec.value = true
    scope.launch {
        try {
            val order = clientRepository.confirmFinal(pendingId)
            // Refreshing the detail lets canConfirmSpecOrder switch the card to paying once the
            // order id is set; a failed refresh is ignored.
            runCatching { clientRepository.pendingDetail(pendingId) }.onSuccess { detail.value = it }
            // Payment opens only for a non-blank order id.
            order.paymentOrderId?.takeIf { it.isNotBlank() }?.let(onOpenPayment)
        } catch (e: Exception) {
            error.value = e.message ?: "确认失败"
        } finally {
            // Cleared on success and on failure, so the button comes back either way.
            confirmingSpec.value = false
        }
    }
}
