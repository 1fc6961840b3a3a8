/*
 * Builds the client's Messages tab as two pager pages: customer-service sessions and project
 * groups, each row with a preview line, a time and an unread badge. Both lists are fetched once on
 * entry, and realtime events then go to BroadcastCollector, which holds the same state the pages
 * read. The patch helpers at the end give an item its new preview and time and move it to the top.
 * The shown page follows the caller's listTab both ways: page changes go out through
 * onListTabChanged, and a changed listTab scrolls the pager.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.PendingSession
import com.evvofen.lovekaifa.ui.components.RoleAvatar
import com.evvofen.lovekaifa.ui.theme.LoginColors
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject

/** The muted grey of the empty-state icons and the rows' secondary lines. */
internal val SubMuted = Color(0xFF9CA3AF)

/**
 * The Messages tab: customer-service sessions and project groups as two pages, their previews and
 * order following message_broadcast live. The sessions' unread counts come from UnreadStore, the
 * groups' from the server.
 */
@Composable
fun MessagesScreen(
    clientRepository: ClientRepository,
    realtimeClient: RealtimeClient,
    listTab: MessageListTab,
    onListTabChanged: (MessageListTab) -> Unit,
    onOpenPending: (String, String?) -> Unit,
    onOpenGroup: (String, String?) -> Unit,
) {
    // Kept as state holders rather than delegated vars, so the holders themselves can be handed to
    // BroadcastCollector below.
    val pendings = remember { mutableStateOf<List<PendingSession>>(emptyList()) }
    val groups = remember { mutableStateOf<List<ClientGroup>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Session unread counts come from the app-wide store, not from the fetched sessions, so they
    // change without a refetch.
    val pendingUnread = LoveKaifaApp.instance.unreadStore.pending.collectAsState()
    val subTabs = MessageListTab.entries
    // Page indices are MessageListTab ordinals, so the enum's order is the pages' order.
    val pagerState = rememberPagerState(initialPage = listTab.ordinal) { subTabs.size }
    val scope = rememberCoroutineScope()

    // Runs once on entering the composition, with the two fetches one after the other. If both
    // fail, the groups' message overwrites the sessions', and a failed list stays empty. loading
    // drops only after both finish, so neither page shows a list before then.
    LaunchedEffect(Unit) {
        runCatching { clientRepository.listPending().list }
            .onSuccess { pendings.value = it }
            .onFailure { error.value = it.message ?: "加载失败" }
        runCatching { clientRepository.groups().list }
            .onSuccess { groups.value = it }
            .onFailure { error.value = it.message ?: "加载失败" }
        loading.value = false
    }
    // Restarts if a different client is passed. The collector is given the same holders the pages
    // draw from.
    LaunchedEffect(realtimeClient) {
        realtimeClient.events.collect(BroadcastCollector(pendings, groups))
    }
    // snapshotFlow emits the starting page and then each change of currentPage, so the caller
    // hears of swipes as well as label taps.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect(SubTabSelectCollector(subTabs, onListTabChanged))
    }
    // A tab chosen from outside (a deep link) turns the pager too.
    LaunchedEffect(listTab) {
        // The check stops a loop. A swipe reports its tab to the caller, which passes it back as
        // listTab, and by then the pager already stands on that page. For example, page 1 is
        // reported, listTab becomes ordinal 1, and no scroll runs.
        if (pagerState.currentPage != listTab.ordinal) scrollPagerToPage(pagerState, listTab.ordinal)
    }

    Column(modifier = Modifier.fillMaxSize().background(LoginColors.Background).statusBarsPadding()) {
        Text(
            "消息",
            color = LoginColors.Title,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 8.dp),
        )
        Row(modifier = Modifier.padding(horizontal = 12.dp)) {
            // The highlight follows pagerState.currentPage, not listTab, so it tracks the pager
            // even before the caller echoes the tab back.
            subTabs.forEach { t ->
                val selected = pagerState.currentPage == t.ordinal
                Text(
                    if (t == MessageListTab.Cs) "客服" else "项目群",
                    color = if (selected) LoginColors.Title else SubMuted,
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .clickable { scope.launch { scrollPagerToPageTab(pagerState, t.ordinal) } }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
        // One error line sits above both pages, whichever fetch set it.
        error.value?.let { Text(it, color = LoginColors.Error, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val padding = PaddingValues(bottom = LocalFloatingNavContentPadding.current)
            // Order matters here. The spinner covers both pages while loading, the two Cs cases
            // come next, and any other page falls through to the group cases.
            when {
                loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                subTabs[page] == MessageListTab.Cs && pendings.value.isEmpty() ->
                    EmptyList(MessagesScreenIcons.chatBubbleIcon, "暂无客服会话")
                subTabs[page] == MessageListTab.Cs -> LazyColumn(Modifier.fillMaxSize(), contentPadding = padding) {
                    // items gets only a count, and the built content is called with the item scope
                    // and each index.
                    val itemContent = PendingItemContent(pendings.value, onOpenPending, pendingUnread)
                    items(pendings.value.size) { index -> itemContent(this, index) }
                }
                groups.value.isEmpty() -> EmptyList(MessagesScreenIcons.workIcon, "暂无项目群")
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = padding) {
                    items(groups.value) { item ->
                        val id = item.groupId.orEmpty()
                        // Remembered per group id, callback and item, so GroupRow gets the same
                        // click object until one of them changes. A null groupId opens with an
                        // empty id.
                        val action = remember(id, onOpenGroup, item) { OpenGroupAction(id, onOpenGroup, item) }
                        GroupRow(item, action)
                    }
                }
            }
        }
    }
}

/**
 * A placeholder 80dp below the page top: the icon, an 8dp gap, then the muted text.
 */
@Composable
private fun EmptyList(icon: @Composable () -> Unit, text: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(top = 80.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        icon()
        Spacer(Modifier.height(8.dp))
        Text(text, color = SubMuted, fontSize = 13.sp)
    }
}

/** A customer-service session: the agent, the last message and the unread count. */
@Composable
internal fun PendingRow(item: PendingSession, unread: Int, onClick: () -> Unit) {
    // The preview falls back in this order: a non-blank lastMessagePreview (which
    // patchPendingPreview fills from broadcasts), a line derived from lastMessage, the session's
    // intent, then an empty string.
    val preview = item.lastMessagePreview?.takeIf { it.isNotBlank() }
        ?: previewOfLastMessage(item.lastMessage)
        ?: item.intent.orEmpty()
    ChatListRow(
        avatar = { RoleAvatar(item.csAvatar, "cs", item.csName, size = 46.dp) },
        title = item.csName?.takeIf { it.isNotBlank() } ?: "在线客服",
        preview = preview,
        time = item.lastMessageAt ?: item.updatedAt,
        unread = unread,
        onClick = onClick,
        modifier = Modifier.testTag("pending_row_${item.pendingId}"),
    )
}

/** A project group: its name, the last message and the server's unread count. */
@Composable
internal fun GroupRow(item: ClientGroup, onClick: () -> Unit) {
    // lastMessage holds either the server's content object or the string patchGroupPreview left
    // there. A null unread shows no badge.
    ChatListRow(
        avatar = { RoleAvatar(item.avatar, "developer", item.name, size = 46.dp) },
        title = item.name?.takeIf { it.isNotBlank() } ?: "项目群",
        preview = previewOfLastMessage(item.lastMessage).orEmpty(),
        time = item.updatedAt,
        unread = item.unread ?: 0,
        onClick = onClick,
        modifier = Modifier.testTag("group_row_${item.groupId}"),
    )
}

/**
 * The shared row layout: the avatar, a one-line title, the time formatted by formatWeChatTime when
 * time is non-null, then the preview and the unread badge.
 */
@Composable
private fun ChatListRow(
    avatar: @Composable () -> Unit,
    title: String,
    preview: String,
    time: String?,
    unread: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        avatar()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = LoginColors.Title, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                time?.let(::parseTimestampMs)?.let { Text(formatWeChatTime(it), color = SubMuted, fontSize = 12.sp) }
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(preview, color = SubMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (unread > 0) {
                    Box(
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .widthIn(min = 18.dp)
                            .height(18.dp)
                            .clip(CircleShape)
                            .background(LoginColors.Error)
                            .padding(horizontal = 5.dp)
                            .testTag("unread_badge"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Counts above 99 are capped in the text, e.g. 120 shows 99+ and 7 shows
                        // 7. widthIn(min = 18.dp) keeps one digit round and lets longer counts
                        // stretch into a pill.
                        Text(if (unread > 99) "99+" else unread.toString(), color = Color.White, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** A list item's lastMessage: a content object, or the preview text a broadcast left there. */
private fun previewOfLastMessage(last: JsonElement?): String? = when (last) {
    is JsonObject -> previewFromContentJson(JSONObject(last.toString()))
    is JsonPrimitive -> last.content.takeIf { last.isString && it.isNotBlank() }
    else -> null
}

/** The content object of a realtime message payload. */
internal fun wsPayloadContent(payload: JSONObject): JSONObject? = payload.optJSONObject("content")

/** One line for a message content: its text, or the label of its kind. */
internal fun previewFromContentJson(content: JSONObject?): String? =
    content?.let { replyPreviewText(it.optString("kind"), it.optString("text"), it.optString("src")) }

/** The session's new preview and time; it moves to the top. */
internal fun patchPendingPreview(list: List<PendingSession>, pid: String, preview: String, ts: String?): List<PendingSession> {
    // An unknown id returns the list unchanged. A null ts keeps the old lastMessageAt and
    // updatedAt.
    val item = list.firstOrNull { it.pendingId == pid } ?: return list
    val patched = item.copy(lastMessagePreview = preview, lastMessageAt = ts ?: item.lastMessageAt, updatedAt = ts ?: item.updatedAt)
    // The filter compares by identity, so only the patched item moves: patching C in [A, B, C]
    // gives [C', A, B].
    return listOf(patched) + list.filter { it !== item }
}

/** The group's new preview and time; it moves to the top. */
internal fun patchGroupPreview(list: List<ClientGroup>, gid: String, preview: String, ts: String?): List<ClientGroup> {
    // An unknown id leaves the list as it is, as in patchPendingPreview.
    val item = list.firstOrNull { it.groupId == gid } ?: return list
    // The preview string replaces the content object. previewOfLastMessage later reads it back,
    // and a blank string comes back as an empty preview.
    val patched = item.copy(lastMessage = JsonPrimitive(preview), updatedAt = ts ?: item.updatedAt)
    return listOf(patched) + list.filter { it !== item }
}
