package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvofen.lovekaifa.data.PaginatedList
import com.evvofen.lovekaifa.ui.components.ChatAttachItem
import com.evvofen.lovekaifa.ui.media.MediaViewerHost
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget
import com.evvofen.lovekaifa.ui.theme.LoginColors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/** What the group chat and the customer-service chat each keep beside their messages. */
internal class ChatScreenState {
    val error = mutableStateOf<String?>(null)
    val loading = mutableStateOf(true)
    val loadingOlder = mutableStateOf(false)
    val hasMoreOlder = mutableStateOf(false)
    val olderLoadArmed = mutableStateOf(false)
    val olderLoadInFlight = AtomicBoolean(false)
    val stickToBottom = mutableStateOf(true)
    val pendingNewMsgCount = mutableIntStateOf(0)
    val handledMsgCount = mutableIntStateOf(0)
    val lastReportedReadId = mutableStateOf<String?>(null)
    val replyDraft = mutableStateOf<ReplyDraft?>(null)
    val mediaViewer = mutableStateOf<MediaViewerTarget?>(null)
    val mediaUploading = mutableStateOf(false)
    val attachOpen = mutableStateOf(false)
    val input = mutableStateOf("")
    val inputFocusRequester = FocusRequester()

    /** The first page goes above the live messages that came in meanwhile; then the chat has loaded. */
    suspend fun <P, M> loadFirstPage(
        messages: SnapshotStateList<M>,
        idOf: (M) -> String,
        fetch: suspend () -> PaginatedList<P>,
        toUi: (List<P>) -> List<M>,
    ) {
        runCatching { fetch() }
            .onSuccess { page ->
                val loaded = toUi(page.list)
                messages.removeAll { m -> loaded.any { idOf(it) == idOf(m) } }
                messages.addAll(0, loaded)
                hasMoreOlder.value = page.total > page.list.size
            }
            .onFailure { error.value = it.message ?: "加载失败" }
        handledMsgCount.intValue = messages.size
        loading.value = false
    }
}

/**
 * The local message (by clientMsgId, else by messageId) becomes sent(it, the server's id); a copy
 * of the server's already in the list gives way to it. False when neither stands in the list.
 */
internal fun <M> markSentInPlace(messages: SnapshotStateList<M>, idOf: (M) -> String, clientMsgId: String, messageId: String?, sent: (M, String) -> M): Boolean {
    val i = messages.indexOfFirst { idOf(it) == clientMsgId }.takeIf { it >= 0 }
        ?: messages.indexOfFirst { idOf(it) == messageId }.takeIf { it >= 0 }
        ?: return false
    val m = messages[i]
    val id = messageId ?: idOf(m)
    val other = messages.indexOfFirst { idOf(it) == id && it !== m }
    if (other >= 0) messages.removeAt(other)
    messages[messages.indexOf(m)] = sent(m, id)
    return true
}

/** (scrolling, at the bottom) of the list. */
internal fun LazyListState.scrollingAtBottomFlow() = snapshotFlow { Pair(isScrollInProgress, !canScrollForward) }

/** Laid-out rows, the last message and the list's height: what moves the list's end. */
internal fun LazyListState.endChangesFlow(messages: List<Any>) =
    snapshotFlow { Triple(layoutInfo.totalItemsCount, messages.lastOrNull()?.hashCode() ?: 0, layoutInfo.viewportEndOffset) }

/** The first visible row, whether the list is scrolling, and that row's offset. */
internal fun LazyListState.topPositionFlow() = snapshotFlow { Triple(firstVisibleItemIndex, isScrollInProgress, firstVisibleItemScrollOffset) }

/** Messages that arrive while the list is scrolled up are counted for the new-message chip. */
@Composable
internal fun CountNewMessagesEffect(chat: ChatScreenState, messages: List<*>) {
    LaunchedEffect(messages.size) {
        val added = messages.size - chat.handledMsgCount.intValue
        if (added > 0 && !chat.loading.value && !chat.stickToBottom.value) chat.pendingNewMsgCount.intValue += added
        chat.handledMsgCount.intValue = messages.size
    }
}

/** A chat's top bar: the back button tagged backTag, then the title and actions. */
@Composable
internal fun ChatTopBar(backTag: String, onBack: () -> Unit, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(LoginColors.Background).padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.testTag(backTag)) { PendingChatScreenIcons.backIcon() }
        content()
    }
}

/**
 * The body both chats draw under their top bar: the message list (tagged listTag) with the loading
 * indicator and the "N 条新消息" chip over it, which goes down with scrollToEnd; the error line, the
 * reply draft and the input bar; then overlay over it all, and the media viewer.
 */
@Composable
internal fun ChatScreenFrame(
    chat: ChatScreenState,
    listState: LazyListState,
    listTag: String,
    scrollToEnd: suspend (LazyListState) -> Unit,
    onSend: () -> Unit,
    onMedia: (PreparedChatMedia, String, Int?) -> Unit,
    onAttachItem: (ChatAttachItem) -> Unit,
    topBar: @Composable () -> Unit,
    items: LazyListScope.() -> Unit,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The empty pointerInput keeps taps on the chat from reaching the tabs beneath.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5)).pointerInput(Unit) {}) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            topBar()
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag(listTag)
                        .pointerInput(Unit) { awaitTapToHideKeyboard { focusManager.clearFocus(); keyboardController?.hide() } },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = items,
                )
                if (chat.loading.value || chat.loadingOlder.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(if (chat.loading.value) Alignment.Center else Alignment.TopCenter).padding(8.dp).size(24.dp),
                        strokeWidth = 2.dp,
                    )
                }
                if (chat.pendingNewMsgCount.intValue > 0) {
                    Text(
                        "${chat.pendingNewMsgCount.intValue} 条新消息",
                        color = Color.White,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 10.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(LoginColors.ButtonEnabled)
                            .clickable { chat.stickToBottom.value = true; scope.launch { scrollToEnd(listState) } }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    )
                }
            }
            chat.error.value?.let {
                Text(it, color = LoginColors.Error, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().background(LoginColors.Background).padding(horizontal = 16.dp, vertical = 4.dp))
            }
            chat.replyDraft.value?.let { ReplyDraftBar(it, onCancel = { chat.replyDraft.value = null }) }
            ChatInputBar(
                chat.input.value, { chat.input.value = it }, chat.inputFocusRequester, onSend, chat.attachOpen, chat.mediaUploading, chat.error, onMedia,
                onAttachItem,
            )
        }
        overlay()
    }
    MediaViewerHost(chat.mediaViewer.value, onClose = { chat.mediaViewer.value = null })
}
