/*
 * Runs the chat screen of one group: a keyed effect loads the group's details and first history
 * page and reports the read position, while a second effect feeds live socket events to a
 * collector, both working on one SnapshotStateList of GroupUiMessage and the fields of a shared
 * ChatScreenState. Outgoing text and attachments are added at once under a client message id with
 * a Sending status. markOutboundSent later swaps that id for the server's, and markOutboundFailed
 * marks the entry for resendOutbound. Scroll flows track whether the list is stuck to the bottom
 * and fetch older pages at the top, prepending them without moving the visible row.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evvofen.lovekaifa.core.MessageSeq
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.core.WebRtcGroupCallManager
import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.GroupMessage
import com.evvofen.lovekaifa.data.MessageReplyRef
import com.evvofen.lovekaifa.data.ProjectSpec
import com.evvofen.lovekaifa.ui.components.ChatAttachIds
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget
import com.evvofen.lovekaifa.ui.theme.LoginColors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/**
 * The chat of one project group: text over the websocket, marked sent on its ack; resend, recall
 * and quote-reply; progress reports to review, call records and system chips; older pages on
 * scrolling up; read reports as messages come.
 */
@Composable
fun GroupChatScreen(
    clientRepository: ClientRepository,
    realtimeClient: RealtimeClient,
    groupId: String,
    name: String?,
    onBack: () -> Unit,
    onOpenInfo: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on groupId, so opening another group starts from an empty list; group and chat are
    // remembered without a key and outlive such a change.
    val messages = remember(groupId) { mutableStateListOf<GroupUiMessage>() }
    val listState = rememberLazyListState()
    val group = remember { mutableStateOf<ClientGroup?>(null) }
    val chat = remember { ChatScreenState() }
    var input by chat.input
    val keyboardController = LocalSoftwareKeyboardController.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // A failed detail fetch is ignored and leaves group null. The read report runs only after the
    // first page is in, since it reads the last confirmed message from the list.
    LaunchedEffect(groupId) {
        runCatching { clientRepository.groupDetail(groupId) }.onSuccess { group.value = it }
        chat.loadFirstPage(messages, { it.id }, { clientRepository.groupMessages(groupId) }) { list ->
            list.mapNotNull(::groupMessageToUi).sortedWith(GroupMessageSeqOrder())
        }
        reportGroupRead(groupId, scope, messages, chat.lastReportedReadId, clientRepository)
    }
    // Launched apart from the load above, so live events can reach the list before the first page
    // has arrived.
    LaunchedEffect(groupId) {
        realtimeClient.events.collect(GroupChatEmitCollector(groupId, messages, scope, chat.lastReportedReadId, clientRepository, group, chat.error))
    }
    // Back in the foreground, the group (members, progress) is fetched again.
    DisposableEffect(lifecycleOwner, groupId) {
        // runCatching drops a failed refresh and keeps the group details already shown.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { runCatching { group.value = clientRepository.groupDetail(groupId) } }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned DisposableEffectResult is run when lifecycleOwner or groupId changes or the
        // screen leaves composition, and it is given the owner and the observer.
        GroupChatObserverDisposable(lifecycleOwner, observer)
    }
    LaunchedEffect(listState) {
        listState.scrollingAtBottomFlow().collect(StickToBottomCollector(chat.stickToBottom, chat.pendingNewMsgCount))
    }
    LaunchedEffect(listState) {
        // The flow is filtered through stickToBottom, so growth at the end scrolls the list down
        // only while the user has not scrolled away.
        GroupChatFilteredFlow(listState.endChangesFlow(messages), messages, chat.stickToBottom).collect(ScrollToBottomFullyCollector(listState))
    }
    LaunchedEffect(listState) {
        // Each change of the top position goes to a collector that shares the in-flight, armed and
        // loading flags with loadOlderGroupMessages and decides when the next older page is
        // fetched.
        listState.topPositionFlow().collect(
            OlderMessagesTriggerCollector(
                chat.olderLoadInFlight, chat.olderLoadArmed, chat.loading, chat.stickToBottom, chat.hasMoreOlder, clientRepository, groupId,
                listState, messages, context, chat.loadingOlder, chat.handledMsgCount,
            ),
        )
    }
    CountNewMessagesEffect(chat, messages)

    fun send() {
        val text = input
        // Blank input, such as only spaces or newlines, sends nothing and leaves the input and the
        // reply draft as they are.
        if (text.isBlank()) return
        val draft = chat.replyDraft.value
        // When no user is authed, the string "client" is used in place of the user id to build the
        // local message id.
        val clientMsgId = RealtimeClient.newClientMsgId(realtimeClient.authedUserId ?: "client")
        // The local entry uses the client id as its id and a seq derived from the current maximum,
        // and it keeps the quoted message both as an id and as a preview reference for the row.
        messages.add(
            GroupUiMessage(
                id = clientMsgId,
                seq = MessageSeq.nextOptimistic(maxSeq(messages)),
                text = text,
                side = "user",
                authorRole = "client",
                timestampMs = System.currentTimeMillis(),
                sendStatus = OutboundSendStatus.Sending,
                replyTo = draft?.messageId,
                reply = draft?.let { MessageReplyRef(messageId = it.messageId, authorName = it.authorName, kind = it.kind, text = it.preview) },
            ),
        )
        // The same clientMsgId goes out with the text, so the server's ack or failure can be
        // matched back to this entry.
        realtimeClient.sendGroupText(groupId, text, clientMsgId, replyTo = draft?.messageId)
        input = ""
        chat.replyDraft.value = null
        // The list is forced to stick to the bottom so the user's own new message scrolls into
        // view.
        chat.stickToBottom.value = true
        scope.launch { keepImeAfterSend(chat.inputFocusRequester, keyboardController) }
    }

    /**
     * A picked attachment or a recorded voice (with its length) shows at once with its upload's
     * progress, and goes out once uploaded.
     */
    fun sendMedia(media: PreparedChatMedia, localUri: String, durationSec: Int?) {
        val clientMsgId = RealtimeClient.newClientMsgId(realtimeClient.authedUserId ?: "client")
        // The size comes from the prepared bytes and is shown before the upload starts;
        // uploadProgress begins at 0 and is patched as bytes go out.
        val size = media.bytes.size.toLong()
        messages.add(
            GroupUiMessage(
                id = clientMsgId,
                seq = MessageSeq.nextOptimistic(maxSeq(messages)),
                side = "user",
                authorRole = "client",
                timestampMs = System.currentTimeMillis(),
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
        // localUri stays on the message, so resendOutbound can read the picked content again if
        // the upload fails.
        uploadAndSendGroupMedia(scope, messages, realtimeClient, groupId, clientRepository, chat.mediaUploading, chat.error, media, clientMsgId, durationSec)
    }

    // messages is handed over twice because the item content takes the list in two separate
    // parameters.
    val itemContent = GroupChatMessageItem(
        messages, messages, clientRepository, chat.stickToBottom, scope, listState, realtimeClient, groupId, chat.lastReportedReadId,
        context, group, chat.mediaViewer, chat.pendingNewMsgCount, chat.mediaUploading, chat.error, chat.replyDraft,
    )
    // Items are keyed by message id. When an ack swaps the client id for the server id, the row's
    // key changes with it.
    val itemKey = GroupChatItemKeyFunction({ _, m -> (m as GroupUiMessage).id }, messages)
    ChatScreenFrame(
        chat, listState, "group_chat_list", ::scrollListToBottom, ::send, ::sendMedia,
        onAttachItem = { item ->
            // The call items start a call with the group's members.
            if (item.id == ChatAttachIds.Voice || item.id == ChatAttachIds.VideoCall) {
                // Only the voice and video call items are handled here: the attach panel closes
                // and a call is started, video only for VideoCall.
                chat.attachOpen.value = false
                WebRtcGroupCallManager.start(context, groupId, isVideo = item.id == ChatAttachIds.VideoCall)
            }
        },
        topBar = {
            ChatTopBar("group_chat_back", onBack) {
                // The loaded group's name is shown first, then the name passed in, then an empty
                // title.
                Text(
                    group.value?.name ?: name.orEmpty(),
                    color = LoginColors.Title,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                GroupCallButton(groupId)
                IconButton(onClick = onOpenInfo, modifier = Modifier.testTag("group_chat_more")) { GroupChatScreenIcons.moreIcon() }
            }
            GroupCallBanner(groupId)
        },
        items = {
            items(messages.size, key = { itemKey(it) ?: it }, contentType = GroupChatItemContentTypeFunction(messages)) { index ->
                with(itemContent) { invoke(index) }
            }
        },
    )
}

/**
 * One chat message of the group, drawn as the customer-service chat's row: retry resends one's
 * own failed message, recall recalls it.
 */
@Composable
internal fun GroupMessageRow(
    m: GroupUiMessage,
    isMe: Boolean,
    onOpenMedia: (String) -> Unit,
    onOpenOtherMedia: (MediaViewerTarget) -> Unit,
    onRetry: () -> Unit,
    onReply: () -> Unit,
    onRecall: () -> Unit,
) {
    // The customer-service-only inputs are fixed off: no sign name, no confirming, no payment and
    // no confirm actions.
    MessageRow(
        msg = UiChatMessage(
            id = m.id, seq = m.seq, text = m.text, role = m.side, timestampMs = m.timestampMs, authorName = m.authorName,
            authorAvatar = m.authorAvatar, mediaKind = m.mediaKind, mediaUrl = m.mediaUrl, mediaCaption = m.mediaCaption,
            mediaMime = m.mediaMime, mediaSize = m.mediaSize, voiceDurationSec = m.voiceDurationSec, spec = m.spec,
            specVariant = m.specVariant, sendStatus = m.sendStatus, localMediaUri = m.localMediaUri, uploadProgress = m.uploadProgress,
            replyTo = m.replyTo, reply = m.reply, recalled = m.recalled,
        ),
        avatarUrl = m.authorAvatar.orEmpty(),
        side = m.authorRole ?: m.side,
        isMine = isMe,
        csSignName = "",
        confirming = false,
        pay = false,
        confirm = false,
        onPayment = {},
        onOpenMedia = { target -> if (target is MediaViewerTarget.Image) onOpenMedia(target.url) else onOpenOtherMedia(target) },
        onResend = onRetry,
        onReply = onReply,
        onRecall = onRecall.takeIf { isMe },
    )
}

// ---- the messages ----

/** A history message as the chat shows it; null for one with nothing to show. */
private fun groupMessageToUi(m: GroupMessage): GroupUiMessage? {
    // A message with a missing or blank id cannot be keyed or deduplicated, so it is dropped.
    val id = m.id?.takeIf { it.isNotBlank() } ?: return null
    // The kotlinx JsonObject is turned into an org.json object by serializing and parsing it
    // again. Content that is not an object gives null, so every later field read sees no content.
    val content = (m.content as? JsonObject)?.let { JSONObject(it.toString()) }
    val kind = content?.optString("kind").orEmpty().lowercase()
    val authorRole = m.authorRole.orEmpty()
    // Both spellings of the progress-review kind, and system messages, are placed on the system
    // side, whoever wrote them.
    val side = if (kind == "system" || kind == "progress-review" || kind == "progress_review") "system" else mapSide(authorRole)
    val media = contentMediaFromJson(content)
    val (spec, variant) = specFromJson(content)
    val report = progressReportFromJson(content)
    val callRecord = callRecordFromJson(content)
    // A call record's own text is preferred over the text extracted from the content.
    val text = callRecord?.text ?: extractText(content).orEmpty()
    val recalled = kind == "recalled"
    // An empty message is kept only if it was recalled. For example, a recalled message with no
    // text still shows as recalled, while a plain message with no text, media, spec or report is
    // dropped.
    if (!recalled && text.isBlank() && media == null && spec == null && report == null) return null
    return GroupUiMessage(
        id = id,
        seq = m.seq,
        text = text,
        side = side,
        authorRole = if (side == "system") "system" else authorRole,
        authorName = m.authorName,
        authorAvatar = m.authorAvatar,
        timestampMs = (m.createdAt ?: m.time)?.let(::parseTs),
        mediaKind = media?.kind,
        mediaUrl = media?.url,
        mediaCaption = media?.displayName,
        mediaMime = media?.mime,
        mediaSize = media?.size,
        voiceDurationSec = media?.durationSec,
        spec = spec,
        specVariant = variant,
        progressReport = report,
        callRecord = callRecord,
        replyTo = m.replyTo ?: m.reply?.messageId,
        reply = m.reply,
        recalled = recalled,
    )
}

internal fun payloadContentObject(payload: JSONObject): JSONObject? = wsPayloadContent(payload)

internal fun parseTs(raw: String): Long? = parseTimestampMs(raw)

/** "user" for the client, "system", or another side for the project's people. */
internal fun mapSide(authorRole: String): String = mapAuthorRole(authorRole)

/**
 * Both halves of the pair are null when the content has no parsable spec, so callers can
 * destructure it without a null check.
 */
internal fun specFromJson(content: JSONObject?): Pair<ProjectSpec?, SpecCardVariant?> =
    parseProjectSpecFromJsonObject(content).let { it?.first to it?.second }

internal fun callRecordFromJson(content: JSONObject?): CallRecordUi? =
    pendingCallFromJson(content)?.let { CallRecordUi(it.callType, it.status, it.durationSec, it.text) }

/** The new copy of a message, which stays recalled once it was. */
internal fun preferGroupUiMessage(old: GroupUiMessage, new: GroupUiMessage): GroupUiMessage =
    new.copy(recalled = old.recalled || new.recalled)

/** Adds the message, or puts it in place of the one with its id. */
internal fun appendUnique(messages: SnapshotStateList<GroupUiMessage>, msg: GroupUiMessage) {
    // A known id is replaced where it stands; a new one is appended at the end, not placed by seq.
    val i = messages.indexOfFirst { it.id == msg.id }
    if (i >= 0) messages[i] = msg else messages.add(msg)
}

internal fun patchMessage(messages: SnapshotStateList<GroupUiMessage>, id: String, transform: (GroupUiMessage) -> GroupUiMessage) {
    // Nothing happens when the id is gone, for example when an upload progress report arrives
    // after the message was replaced.
    val i = messages.indexOfFirst { it.id == id }
    if (i >= 0) messages[i] = transform(messages[i])
}

internal fun maxSeq(messages: List<GroupUiMessage>): Long = MessageSeq.maxOf(messages.map { it.seq })

/** The local message takes the server's id, time and seq and stops showing a status; then it is read. */
internal fun markOutboundSent(
    messages: SnapshotStateList<GroupUiMessage>,
    groupId: String,
    scope: CoroutineScope,
    lastReportedReadId: MutableState<String?>,
    clientRepository: ClientRepository,
    clientMsgId: String,
    messageId: String?,
    timestampMs: Long?,
    seq: Long? = null,
) {
    // The entry is found by clientMsgId and given messageId. The server's time and seq win, and
    // the local ones are kept when the ack leaves them out.
    val found = markSentInPlace(messages, { it.id }, clientMsgId, messageId) { m, id ->
        m.copy(id = id, sendStatus = null, timestampMs = timestampMs ?: m.timestampMs, seq = seq ?: m.seq)
    }
    // A read is reported only for a matched entry, because only then does the list hold a newly
    // confirmed message.
    if (found) reportGroupRead(groupId, scope, messages, lastReportedReadId, clientRepository)
}

internal fun markOutboundFailed(messages: SnapshotStateList<GroupUiMessage>, error: MutableState<String?>, clientMsgId: String, reason: String) {
    val i = messages.indexOfFirst { it.id == clientMsgId }
    if (i >= 0) messages[i] = messages[i].copy(sendStatus = OutboundSendStatus.Failed)
    // The error is set even when no entry matches clientMsgId.
    error.value = reason
}

internal fun applyRecalled(messages: SnapshotStateList<GroupUiMessage>, recalledMessageId: String, recalledClientMsgId: String?, recalledSeq: Long?) {
    // The server id or the client id is tried first, and a blank server id never matches. Only
    // when neither is found does the seq decide. For example, an unacked entry still under its
    // client id is found by recalledClientMsgId.
    val i = messages.indexOfFirst {
        (recalledMessageId.isNotBlank() && it.id == recalledMessageId) || (recalledClientMsgId != null && it.id == recalledClientMsgId)
    }.takeIf { it >= 0 } ?: messages.indexOfFirst { recalledSeq != null && it.seq == recalledSeq }
    if (i >= 0) messages[i] = messages[i].copy(recalled = true)
}

/** The last message the server has is reported read, once. */
internal fun reportGroupRead(
    groupId: String,
    scope: CoroutineScope,
    messages: SnapshotStateList<GroupUiMessage>,
    lastReportedReadId: MutableState<String?>,
    clientRepository: ClientRepository,
) {
    // Messages still sending or failed carry client ids the server does not know, and system chips
    // are skipped, so the last confirmed non-system message is the one reported.
    val last = messages.lastOrNull { it.sendStatus == null && it.side != "system" } ?: return
    if (last.id == lastReportedReadId.value) return
    // The id is recorded before the request starts, so repeated calls report it once. A failed
    // request is not retried for the same id.
    lastReportedReadId.value = last.id
    scope.launch { runCatching { clientRepository.markGroupRead(groupId, last.id) } }
}

internal fun shouldShowTime(prevMs: Long?, ms: Long?): Boolean = shouldShowTimeSeparator(prevMs, ms)

// ---- the list ----

/** While stuck to the bottom, or when forced, the list goes to its end and the new-message count clears. */
internal fun scrollToBottom(
    scope: CoroutineScope,
    stickToBottom: MutableState<Boolean>,
    pendingNewMsgCount: MutableIntState,
    messages: List<GroupUiMessage>,
    listState: LazyListState,
    force: Boolean,
) {
    // An empty list, or a list the user scrolled away from without force, is left where it is.
    if (messages.isEmpty() || !(force || stickToBottom.value)) return
    stickToBottom.value = true
    pendingNewMsgCount.intValue = 0
    scope.launch { scrollToBottomFully(listState) }
}

internal suspend fun LazyListState.scrollToBottomFully() = scrollToBottomFully(this)

/** The page before the oldest message, put above it with the visible row kept in place. */
internal suspend fun loadOlderGroupMessages(
    olderLoadInFlight: AtomicBoolean,
    clientRepository: ClientRepository,
    groupId: String,
    listState: LazyListState,
    messages: SnapshotStateList<GroupUiMessage>,
    context: Context,
    hasMoreOlder: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    loadingOlder: MutableState<Boolean>,
    olderLoadArmed: MutableState<Boolean>,
    handledMsgCount: MutableIntState,
) {
    // The first page's load blocks older pages. compareAndSet lets only one caller pass when two
    // triggers race.
    if (loading.value || !olderLoadInFlight.compareAndSet(false, true)) return
    loadingOlder.value = true
    try {
        // Unconfirmed and pending- entries have ids the server cannot page from. With no confirmed
        // message the function returns, and the finally block still clears both flags.
        val oldest = messages.firstOrNull { it.sendStatus == null && !it.id.startsWith("pending-") } ?: return
        val page = clientRepository.groupMessages(groupId, before = oldest.id)
        val older = page.list.mapNotNull(::groupMessageToUi).sortedWith(OlderGroupMessagesSeqOrder())
            .filter { o -> messages.none { it.id == o.id } }
        // More pages are assumed while the total exceeds this page's size. For example, a total of
        // 20 with 20 rows gives false.
        hasMoreOlder.value = page.total > page.list.size
        if (older.isNotEmpty()) {
            // The anchor is read before the insert. For example, item 3 at offset 12 with 20 older
            // rows becomes item 23 at offset 12, so the visible row does not move.
            val index = listState.firstVisibleItemIndex
            val offset = listState.firstVisibleItemScrollOffset
            messages.addAll(0, older)
            // The prepended rows are counted as handled, so they are not shown as new messages.
            handledMsgCount.intValue += older.size
            listState.scrollToItem(index + older.size, offset)
        }
        // The next page waits until the list is scrolled away from the top again.
        olderLoadArmed.value = false
    } catch (e: Exception) {
        // On failure, olderLoadArmed is left unchanged and hasMoreOlder keeps its last value.
        Toast.makeText(context, e.message ?: "加载失败", Toast.LENGTH_SHORT).show()
    } finally {
        loadingOlder.value = false
        olderLoadInFlight.set(false)
    }
}

// ---- one's own messages ----

/** One's own message the server has: recalled over the socket when it is up, else over REST. */
internal fun recallOwnMessage(
    realtimeClient: RealtimeClient,
    groupId: String,
    scope: CoroutineScope,
    messages: SnapshotStateList<GroupUiMessage>,
    clientRepository: ClientRepository,
    error: MutableState<String?>,
    msg: GroupUiMessage,
) {
    // Only messages the server has confirmed can be recalled, because sending or failed ones have
    // no server id.
    if (msg.sendStatus != null) return
    if (realtimeClient.ready.value) {
        // On the socket path the row is not changed here.
        realtimeClient.sendRecall(messageId = msg.id, groupId = groupId)
        return
    }
    scope.launch {
        runCatching { clientRepository.recallGroupMessage(groupId, msg.id) }
            .onSuccess { applyRecalled(messages, msg.id, null, msg.seq) }
            .onFailure { error.value = it.message ?: "撤回失败" }
    }
}

/**
 * A failed message goes out again under its own client message id: its text, or its attachment,
 * uploaded again from the picked content when its upload failed.
 */
internal fun resendOutbound(
    scope: CoroutineScope,
    messages: SnapshotStateList<GroupUiMessage>,
    realtimeClient: RealtimeClient,
    groupId: String,
    clientRepository: ClientRepository,
    mediaUploading: MutableState<Boolean>,
    error: MutableState<String?>,
    lastReportedReadId: MutableState<String?>,
    context: Context,
    msg: GroupUiMessage,
) {
    val i = messages.indexOfFirst { it.id == msg.id }
    if (i < 0) return
    // The row shows Sending again, and the old error is cleared before any path can set a new one.
    messages[i] = messages[i].copy(sendStatus = OutboundSendStatus.Sending)
    error.value = null
    // Only a remote URL counts as uploaded; a local URI means the attachment still needs an
    // upload.
    val url = msg.mediaUrl?.takeIf { isRemoteMediaUrl(it) }
    when {
        msg.mediaKind == null -> realtimeClient.sendGroupText(groupId, msg.text, msg.id, replyTo = msg.replyTo)
        // A voice goes out again only once its upload finished; a zero duration is sent when none
        // was recorded.
        msg.mediaKind == "voice" && url != null ->
            realtimeClient.sendGroupVoice(groupId, url, msg.voiceDurationSec ?: 0, msg.id, msg.mediaMime, msg.mediaSize, msg.mediaCaption, msg.replyTo)
        url != null -> realtimeClient.sendGroupMedia(groupId, msg.mediaKind, url, null, msg.id, msg.mediaCaption, msg.mediaMime, msg.mediaSize, msg.replyTo)
        // Non-voice content is read again off the main thread and uploaded again. A read error
        // becomes null and marks the message failed.
        msg.localMediaUri != null && msg.mediaKind != "voice" -> scope.launch {
            val media = withContext(Dispatchers.IO) { runCatching { readChatMedia(context, Uri.parse(msg.localMediaUri), msg.mediaKind) }.getOrNull() }
            if (media == null) markOutboundFailed(messages, error, msg.id, "读取文件失败")
            else uploadAndSendGroupMedia(scope, messages, realtimeClient, groupId, clientRepository, mediaUploading, error, media, msg.id)
        }
        else -> markOutboundFailed(messages, error, msg.id, "发送失败")
    }
}

/**
 * An attachment's upload, with its progress on its message, then its send under the message's id;
 * a voice (with its duration) goes out as one.
 */
internal fun uploadAndSendGroupMedia(
    scope: CoroutineScope,
    messages: SnapshotStateList<GroupUiMessage>,
    realtimeClient: RealtimeClient,
    groupId: String,
    clientRepository: ClientRepository,
    mediaUploading: MutableState<Boolean>,
    error: MutableState<String?>,
    media: PreparedChatMedia,
    clientMsgId: String,
    durationSec: Int? = null,
) {
    // The upload runs in scope. Each progress value is patched onto the message under clientMsgId,
    // and failure marks that message failed with the given reason.
    scope.uploadChatMedia(
        clientRepository, media, mediaUploading,
        onProgress = { p -> patchMessage(messages, clientMsgId) { it.copy(uploadProgress = p) } },
        onUploaded = { url ->
            patchMessage(messages, clientMsgId) { it.copy(mediaUrl = url, uploadProgress = null) }
            val size = media.bytes.size.toLong()
            if (durationSec != null) realtimeClient.sendGroupVoice(groupId, url, durationSec, clientMsgId, media.mime, size, media.fileName)
            else realtimeClient.sendGroupMedia(groupId, media.kind, url, clientMsgId = clientMsgId, fileName = media.fileName, mime = media.mime, size = size)
        },
        onFailed = { markOutboundFailed(messages, error, clientMsgId, it) },
    )
}

internal fun startReply(replyDraft: MutableState<ReplyDraft?>, msg: GroupUiMessage) {
    // A fixed fallback name is used when the author is unknown. A media message with no text is
    // previewed by its kind and URL, the preview is cut to 80 characters, and the kind defaults to
    // text.
    replyDraft.value = ReplyDraft(
        messageId = msg.id,
        authorName = msg.authorName ?: "我",
        preview = msg.text.ifBlank { replyPreviewText(msg.mediaKind, null, msg.mediaUrl) }.take(80),
        kind = msg.mediaKind ?: "text",
    )
}

// ---- call records ----

@Composable
internal fun CallRecordChip(record: CallRecordUi) {
    // The group's call record is passed on unchanged to the shared pending-call chip.
    PendingCallRecordChip(PendingCallRecordUi(record.callType, record.status, record.durationSec, record.text))
}
