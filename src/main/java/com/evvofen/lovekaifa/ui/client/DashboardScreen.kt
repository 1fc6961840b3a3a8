/*
 * Builds the client's home page as one LazyColumn: a summary block, then a grey sheet holding the
 * development cases in a masonry grid and a footer. All screen state lives in remembered
 * MutableState holders that the composable passes into loadDashboard (first load and retries),
 * refreshDashboard (pull to refresh) and the load-more path. The next cases page is requested when
 * the footer scrolls into view, through loadMoreCases, which appends only unseen cases and
 * advances the page number on success. latestCollaboration compares the newest pending session and
 * group by their parsed times to choose what the summary's collaboration card shows.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import com.evvofen.lovekaifa.core.DevCaseImageCache
import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientProject
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase
import com.evvofen.lovekaifa.data.PendingSession
import com.evvofen.lovekaifa.ui.components.PageLoadingIndicator
import com.evvofen.lovekaifa.ui.components.RoleAvatar
import com.evvofen.lovekaifa.ui.theme.LoginColors
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Background of the cases sheet under the summary. */
internal val DrawerSheetBg = Color(0xFFF7F7F8)
/**
 * Horizontal inset shared by the summary, the cases title, the sheet rows and the masonry grid, so
 * their left and right edges line up.
 */
internal val ContentSidePad = 16.dp
/** Space between the masonry's columns and between cards of one column. */
internal val CaseGap = 10.dp

/**
 * 首页：个人信息、进行中的项目数、最新项目与最新协作，下面是开发案例瀑布流。
 * 滚动到底部附近加载下一页，下拉刷新全部；每一块失败时显示错误与重试。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    repository: ClientRepository,
    onOpenPending: (pendingId: String, intent: String?) -> Unit,
    onOpenGroup: (groupId: String, name: String?) -> Unit,
    onOpenCase: (DevelopmentCase) -> Unit,
    onOpenTag: (String) -> Unit,
    onHomeTemplateLoaded: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Drives the PullToRefreshBox indicator and also makes loadMoreCases return early while it is
    // true.
    val isRefreshing = remember { mutableStateOf(false) }
    // Starts true so the avatar row shows a spinner until a profile arrives.
    val loading = remember { mutableStateOf(true) }
    // An empty string means no error; the summary shows its retry row only when this is non-empty.
    val error = remember { mutableStateOf("") }
    val profile = remember { mutableStateOf<ClientProfile?>(null) }
    val inProgress = remember { mutableStateOf(0) }
    val latestProject = remember { mutableStateOf<ClientProject?>(null) }
    val activityLoading = remember { mutableStateOf(true) }
    val latestPending = remember { mutableStateOf<PendingSession?>(null) }
    val latestGroup = remember { mutableStateOf<ClientGroup?>(null) }
    val cases = remember { mutableStateOf<List<DevelopmentCase>>(emptyList()) }
    // Number of the last page loaded; loadMoreCases asks for this plus one and stores the new
    // number only after the request succeeds.
    val casesPage = remember { mutableIntStateOf(1) }
    val casesTotal = remember { mutableIntStateOf(0) }
    // Starts false, so loadMoreCases does nothing until a first page has set it.
    val casesHasMore = remember { mutableStateOf(false) }
    // Starts true so the first frame shows the loading item rather than the empty-state text.
    val casesLoading = remember { mutableStateOf(true) }
    val casesLoadingMore = remember { mutableStateOf(false) }
    val casesError = remember { mutableStateOf("") }
    // Kept apart from casesError: a failed later page keeps the loaded cases and shows a retry in
    // the footer, while a casesError blocks further paging.
    val casesLoadMoreError = remember { mutableStateOf("") }
    // Bumped by the retry buttons; the first load runs with 0.
    var reload by remember { mutableIntStateOf(0) }

    // Keyed on reload, so each retry press cancels a load still in flight and starts loadDashboard
    // again.
    LaunchedEffect(reload) {
        loadDashboard(
            isRefreshing,
            loading,
            casesLoading,
            error,
            casesError,
            casesLoadMoreError,
            onHomeTemplateLoaded,
            repository,
            latestPending,
            latestGroup,
            activityLoading,
            profile,
            inProgress,
            latestProject,
            context,
            cases,
            casesPage,
            casesTotal,
            casesHasMore,
            false,
        )
    }

    // The footer is the last item; once it scrolls on screen the next page loads. Only the layout
    // is read here, so a page that has just arrived but is not laid out yet cannot trigger a load;
    // loadMoreCases itself skips while the first page, a refresh or a failed first page stands.
    LaunchedEffect(listState) {
        TrueFilterFlow(
            snapshotFlow {
                val info = listState.layoutInfo
                // True when the last visible item is the last item, which is the footer; with 4
                // items (summary, title, cases, footer) the footer has index 3 = 4 - 1. With no
                // items, lastOrNull gives null and the right side is -1, so the result is false.
                info.visibleItemsInfo.lastOrNull()?.index == info.totalItemsCount - 1
            },
        ).collect(
            CasesLoadCollector(
                repository, context, casesLoading, casesLoadingMore, casesHasMore, isRefreshing,
                casesLoadMoreError, casesPage, cases, casesTotal, casesError,
            ),
        )
    }

    // Recomputed on every recomposition; null when neither the pending session nor the group has a
    // non-blank id.
    val collaboration = latestCollaboration(latestPending.value, latestGroup.value)

    PullToRefreshBox(
        isRefreshing = isRefreshing.value,
        onRefresh = {
            scope.launch {
                // Launched in the composition's scope, so leaving the screen cancels a refresh in
                // progress.
                refreshDashboard(
                    isRefreshing, loading, casesLoading, error, casesError, casesLoadMoreError,
                    onHomeTemplateLoaded, repository, latestPending, latestGroup, activityLoading,
                    profile, inProgress, latestProject, context, cases, casesPage, casesTotal,
                    casesHasMore,
                )
            }
        },
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = LocalFloatingNavContentPadding.current),
        ) {
            item(key = "summary") {
                Column(Modifier.fillMaxWidth().padding(horizontal = ContentSidePad, vertical = 12.dp)) {
                    val p = profile.value
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RoleAvatar(avatarUrl = p?.avatar, role = "client", size = 48.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                p?.name?.takeIf { it.isNotBlank() } ?: p?.phone ?: "",
                                color = LoginColors.Title,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (p != null) {
                                Text("进行中的项目 ${inProgress.value}", color = LoginColors.Subtitle, fontSize = 13.sp)
                            }
                        }
                        // The spinner shows only while loading and no profile exists yet, so a
                        // later reload with a profile on screen does not show it.
                        if (loading.value && p == null) PageLoadingIndicator(size = 20.dp)
                    }
                    if (error.value.isNotEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(error.value, color = LoginColors.Error, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            // Incrementing reload restarts the LaunchedEffect above, which runs
                            // loadDashboard again.
                            TextButton(onClick = { reload++ }, content = DashboardScreenParts.retryButtonPlain)
                        }
                    }
                    latestProject.value?.let { project ->
                        Spacer(Modifier.height(12.dp))
                        SummaryCard(
                            label = "最新项目",
                            title = project.name?.takeIf { it.isNotBlank() } ?: "未命名项目",
                            detail = project.progress?.let { "进度 ${it.toInt()}%" } ?: project.status.orEmpty(),
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // A collaboration is shown even while activityLoading is still true; the
                    // spinner and the empty text are only fallbacks.
                    when {
                        collaboration != null -> SummaryCard(
                            label = "最新协作",
                            title = collaboration.title,
                            detail = listOf(collaboration.preview, collaboration.timeText).filter { it.isNotBlank() }.joinToString(" · "),
                            onClick = {
                                if (collaboration.isGroup) {
                                    // isGroup is only true for entries built from a group with a
                                    // non-blank groupId, so orEmpty does not change the id here.
                                    onOpenGroup(collaboration.groupId.orEmpty(), collaboration.title)
                                } else {
                                    onOpenPending(collaboration.pendingId.orEmpty(), collaboration.intent)
                                }
                            },
                        )
                        activityLoading.value -> PageLoadingIndicator(size = 20.dp)
                        else -> Text("暂无协作", color = LoginColors.FieldPlaceholder, fontSize = 13.sp)
                    }
                }
            }
            item(key = "cases-title") {
                // The rounded top corners start the grey sheet; the items below use the same
                // DrawerSheetBg so they read as one surface.
                Text(
                    "开发案例",
                    color = LoginColors.Title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                        .background(DrawerSheetBg)
                        .padding(horizontal = ContentSidePad, vertical = 14.dp),
                )
            }
            when {
                // Order matters: with no cases, loading wins over an error; once any cases exist,
                // both loading and error fall through to the grid so loaded cards stay visible.
                casesLoading.value && cases.value.isEmpty() ->
                    item(key = "cases-loading", content = DashboardScreenParts.loadingItem)
                casesError.value.isNotEmpty() && cases.value.isEmpty() -> item(key = "cases-error") {
                    Column(
                        Modifier.fillMaxWidth().background(DrawerSheetBg).padding(ContentSidePad),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(casesError.value, color = LoginColors.Error, fontSize = 13.sp)
                        TextButton(onClick = { reload++ }, content = DashboardScreenParts.retryButtonSized)
                    }
                }
                cases.value.isEmpty() ->
                    item(key = "cases-empty", content = DashboardScreenParts.emptyStateItem)
                else -> item(key = "cases") {
                    // All cards are composed in a single lazy item and placed by
                    // MasonryCasesGridMeasurePolicy, so the whole grid composes at once;
                    // key(dc.id) keeps each card's state with its case when pages are appended.
                    Layout(
                        content = {
                            cases.value.forEach { dc ->
                                key(dc.id) { TagCaseCard(dc = dc, onClick = { onOpenCase(dc) }, onOpenTag = onOpenTag) }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().background(DrawerSheetBg).padding(horizontal = ContentSidePad),
                        measurePolicy = MasonryCasesGridMeasurePolicy,
                    )
                }
            }
            // Always present as the last item, which the scroll trigger above relies on.
            item(key = "cases-footer") {
                Column(
                    Modifier.fillMaxWidth().background(DrawerSheetBg).padding(vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    when {
                        // A load in progress hides the error; the "no more" line appears only when
                        // cases exist and casesHasMore is false.
                        casesLoadingMore.value -> PageLoadingIndicator(color = Color(0xFF737373), size = 22.dp)
                        casesLoadMoreError.value.isNotEmpty() -> {
                            Text(casesLoadMoreError.value, color = LoginColors.Error, fontSize = 12.sp)
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        // Retry goes through a direct call, since the footer
                                        // staying on screen produces no new change for the
                                        // snapshotFlow trigger to emit.
                                        loadMoreCasesNow(
                                            repository, context, casesLoading, casesLoadingMore, casesHasMore,
                                            isRefreshing, casesLoadMoreError, casesPage, cases, casesTotal, casesError,
                                        )
                                    }
                                },
                                content = DashboardScreenParts.retryButtonDefault,
                            )
                        }
                        !casesHasMore.value && cases.value.isNotEmpty() ->
                            Text("没有更多了", color = Color(0xFFC4C4C4), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun SummaryCard(label: String, title: String, detail: String, onClick: (() -> Unit)? = null) {
    // clip comes before background and clickable so both the fill and the press ripple keep the
    // rounded corners; without onClick the card is not clickable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DrawerSheetBg)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, color = LoginColors.Subtitle, fontSize = 12.sp)
        Text(title, color = LoginColors.Title, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (detail.isNotBlank()) {
            Text(detail, color = LoginColors.Label, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The newer of the latest pending session and the latest group; null when there is neither. */
private fun latestCollaboration(pending: PendingSession?, group: ClientGroup?): LatestCollaboration? {
    // The time falls back from lastMessageAt to updatedAt to createdAt; the title falls back from
    // a non-blank intent to csName to a fixed label.
    val fromPending = pending?.pendingId?.takeIf { it.isNotBlank() }?.let { id ->
        val time = pending.lastMessageAt ?: pending.updatedAt ?: pending.createdAt
        LatestCollaboration(
            isGroup = false,
            pendingId = id,
            groupId = null,
            intent = pending.intent,
            title = pending.intent?.takeIf { it.isNotBlank() } ?: pending.csName ?: "客服咨询",
            preview = pending.lastMessagePreview.orEmpty(),
            timeText = timeText(time),
            timestamp = parseTime(time),
        )
    }
    val fromGroup = group?.groupId?.takeIf { it.isNotBlank() }?.let { id ->
        val last = group.lastMessage
        // lastMessage may be a JSON string or an object with a "text" field; any other shape gives
        // an empty preview.
        val preview = (last as? JsonPrimitive)?.content
            ?: ((last as? JsonObject)?.get("text") as? JsonPrimitive)?.content
        LatestCollaboration(
            isGroup = true,
            pendingId = null,
            groupId = id,
            intent = null,
            title = group.name?.takeIf { it.isNotBlank() } ?: "项目群",
            preview = preview.orEmpty(),
            timeText = timeText(group.updatedAt),
            timestamp = parseTime(group.updatedAt),
        )
    }
    // maxByOrNull keeps the first of equal timestamps, so the pending session wins a tie; an
    // unreadable time counts as 0 and loses to any parsed one.
    return listOfNotNull(fromPending, fromGroup).maxByOrNull { it.timestamp }
}

/**
 * Tried in order: with milliseconds and offset, without milliseconds, then a space-separated form
 * with no offset; XXX accepts "Z" as well as "+08:00".
 */
private val TimePatterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss")

/** Milliseconds of an ISO-like time; 0 when it cannot be read. */
private fun parseTime(raw: String?): Long {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return 0L
    // Each attempt uses a new SimpleDateFormat; a ParseException becomes null through runCatching
    // and the next pattern is tried. parse(String) does not need to consume the whole text, so
    // trailing characters after a match are ignored.
    return TimePatterns.firstNotNullOfOrNull { pattern ->
        runCatching { SimpleDateFormat(pattern, Locale.US).parse(s)?.time }.getOrNull()
    } ?: 0L
}

private fun timeText(raw: String?): String =
    parseTime(raw).takeIf { it > 0 }?.let { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(it) }.orEmpty()

/**
 * Loads the next page of cases and appends the cases not shown yet. Only one page loads at a time,
 * and none while the first page, a refresh or a failed first page stands; the page number advances
 * only on success, so a retry asks for the same page again.
 */
internal suspend fun loadMoreCases(
    repository: ClientRepository,
    context: Context,
    casesLoading: MutableState<Boolean>,
    casesLoadingMore: MutableState<Boolean>,
    casesHasMore: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    casesLoadMoreError: MutableState<String>,
    casesPage: MutableIntState,
    cases: MutableState<List<DevelopmentCase>>,
    casesTotal: MutableIntState,
    casesError: MutableState<String>,
) {
    // Each early return leaves every state as it was, so a skipped call has no visible effect.
    if (casesLoading.value || casesLoadingMore.value || !casesHasMore.value || isRefreshing.value) return
    // After a failed first page only a full reload can load cases again.
    if (casesError.value.isNotEmpty()) return
    // Set before the suspending request, so a second trigger while it runs returns at the guard
    // above.
    casesLoadingMore.value = true
    casesLoadMoreError.value = ""
    try {
        val next = casesPage.intValue + 1
        val resp = repository.listDevelopmentCases(page = next, pageSize = 12)
        // Cases with a blank id or an id already shown are dropped, so items that shift into the
        // next page between requests are not duplicated.
        val shown = cases.value.map { it.id }.toHashSet()
        cases.value = cases.value + resp.list.filter { it.id.isNotBlank() && it.id !in shown }
        casesPage.intValue = next
        casesTotal.intValue = resp.total
        // With 30 cases in total and pages of 12, sizes go 12, 24, 30, and the third page ends
        // paging; an empty page also ends it even when the count is short of the total.
        casesHasMore.value = cases.value.size < resp.total && resp.list.isNotEmpty()
        DevCaseImageCache.prefetchCases(context, Coil.imageLoader(context), resp.list, limit = 6)
    } catch (e: Exception) {
        // The page number was not advanced, so the footer retry asks for the same page.
        casesLoadMoreError.value = e.message ?: "加载更多失败"
    } finally {
        casesLoadingMore.value = false
    }
}
