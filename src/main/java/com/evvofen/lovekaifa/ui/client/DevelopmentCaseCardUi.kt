/*
 * Turns recommendation-card JSON into a DevelopmentCaseRecommendCard, draws that card in a chat,
 * and hosts a full-screen drawer that pages through the development cases for one tag in a
 * two-column staggered grid. Two parse overloads, one for kotlinx JsonObject and one for org.json
 * JSONObject, apply the same acceptance rules. The chat card hands its tag to onOpenMatching, and
 * the drawer takes a tag as input. In the drawer, an effect loads page 1, and later pages come
 * from loadMore, which writes the same MutableState holders the screen reads and merges new cases
 * by id through mergeCases. loadMore returns early while page 1 is loading, so paging can only
 * follow a finished first load, and covers for cards and pages are prefetched through
 * DevCaseImageCache.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.Coil
import coil.compose.AsyncImage

import com.evvofen.lovekaifa.core.DevCaseImageCache
import com.evvofen.lovekaifa.core.MediaUrl
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase
import com.evvofen.lovekaifa.data.DevelopmentCaseCardItem
import com.evvofen.lovekaifa.data.DevelopmentCaseRecommendCard
import com.evvofen.lovekaifa.data.clampCoverAspect
import com.evvofen.lovekaifa.data.coverAspectFromPixels
import com.evvofen.lovekaifa.ui.components.PageBodyHost
import com.evvofen.lovekaifa.ui.components.PageLoadingIndicator
import com.evvofen.lovekaifa.ui.theme.LoginColors

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

import org.json.JSONObject

/**
 * Page size for every tag-drawer request, both the first page and each later page in loadMore.
 * Because hasMore compares the loaded count against the server total, this value only sets how
 * many rounds a tag takes: 30 matches need three requests of 12, 12 and 6.
 */
private const val TAG_CASE_PAGE_SIZE = 12

/**
 * Shared palette for the chat card, its stacked cover cells and the tag pill; CaseCellBg also
 * backs each TagCaseCard in the drawer grid.
 */
private val CardBg = Color.White
private val SoftBorder = Color(0x14000000)
private val CaseCellBg = Color(0xFFF3F4F6)
private val TagBg = Color(0xFFEEF2FF)
private val TagFg = Color(0xFF2563EB)

/** 解析开发案例推荐卡片（kind 为 development-case-card / development_case_card） */
fun parseDevelopmentCaseCard(content: JsonObject?): DevelopmentCaseRecommendCard? {
    // A missing or non-primitive kind, a kind outside the two accepted spellings, or a tag that is
    // blank after trimming all yield null. Callers can therefore treat null as "not a case card",
    // and no parsed card ever carries an empty tag.
    val o = content ?: return null
    val kind = (o["kind"] as? JsonPrimitive)?.content ?: return null
    if (kind != "development-case-card" && kind != "development_case_card") {
        return null
    }
    // A blank or missing title falls back to the default heading, the same fallback the org.json
    // variant and the chat card use.
    val title = (o["title"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() } ?: "开发案例"
    val tag = (o["tag"] as? JsonPrimitive)?.content?.trim().orEmpty()
    if (tag.isBlank()) return null
    // total is read as a JSON number first, then as a numeric string such as "18", and becomes 0
    // when neither parses.
    val total = (o["total"] as? JsonPrimitive)?.intOrNull
        ?: (o["total"] as? JsonPrimitive)?.content?.toIntOrNull()
        ?: 0
    // Elements that are not objects, or that have no non-blank caseId or id, are dropped. caseId
    // wins when both are present, and cardTitle and coverUrl stay null when absent.
    val items = (o["cases"] as? JsonArray).orEmpty().mapNotNull { el ->
        val item = el as? JsonObject ?: return@mapNotNull null
        val id = (item["caseId"] as? JsonPrimitive)?.content?.trim()?.takeIf { s -> s.isNotBlank() }
            ?: (item["id"] as? JsonPrimitive)?.content?.trim()?.takeIf { s -> s.isNotBlank() }
            ?: return@mapNotNull null
        DevelopmentCaseCardItem(
            caseId = id,
            cardTitle = (item["cardTitle"] as? JsonPrimitive)?.content,
            coverUrl = (item["coverUrl"] as? JsonPrimitive)?.content
        )
    }
    // kind is normalised to the hyphenated spelling. total is raised to at least the parsed case
    // count before trimming, so six valid cases with total 0 produce total 6 while only the first
    // four are kept, matching the four stacked slots the chat card draws.
    return DevelopmentCaseRecommendCard(
        kind = "development-case-card",
        title = title,
        tag = tag,
        total = total.coerceAtLeast(items.size),
        cases = items.take(4)
    )
}

/**
 * Same outcome rules as the kotlinx variant. optString yields an empty string for a missing key,
 * so the blank checks also cover absence, and optInt falls back to 0 when total is missing or not
 * numeric.
 */
fun parseDevelopmentCaseCard(content: JSONObject?): DevelopmentCaseRecommendCard? {
    val o = content ?: return null
    val kind = o.optString("kind")
    if (kind != "development-case-card" && kind != "development_case_card") {
        return null
    }
    val tag = o.optString("tag").trim()
    if (tag.isBlank()) return null
    val title = o.optString("title").takeIf { it.isNotBlank() } ?: "开发案例"
    val total = o.optInt("total", 0)
    val arr = o.optJSONArray("cases")
    val items = buildList {
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // An id of only whitespace counts as missing: a blank caseId falls through to id,
                // and the trimmed result must be non-blank for the item to be kept.
                val id = item.optString("caseId").ifBlank { item.optString("id") }.trim()
                if (id.isBlank()) continue
                add(
                    DevelopmentCaseCardItem(
                        caseId = id,
                        cardTitle = item.optString("cardTitle").takeIf { it.isNotBlank() },
                        coverUrl = item.optString("coverUrl").takeIf { it.isNotBlank() }
                    )
                )
            }
        }
    }
    return DevelopmentCaseRecommendCard(
        kind = "development-case-card",
        title = title,
        tag = tag,
        total = total.coerceAtLeast(items.size),
        cases = items.take(4)
    )
}

/**
 * Renders one recommendation card in a chat: up to four covers fanned out in an 88dp strip, then
 * the title, the tag pill and a link line with the total. A tap anywhere on the card, with no
 * ripple, passes the tag to onOpenMatching.
 */
@Composable
fun DevelopmentCaseChatCard(
    card: DevelopmentCaseRecommendCard,
    onOpenMatching: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(16.dp)
    // Capped at four again because the tilt and offset tables below hold four entries. A card
    // built elsewhere with more cases would otherwise get the zero fallbacks and stack its extra
    // covers flat in the centre.
    val cases = card.cases.take(4)

    // Keyed on the tag and the id/cover pairs, so prefetching reruns only when the shown covers
    // change, not when the title or total change.
    LaunchedEffect(card.tag, card.cases.map { it.caseId to it.coverUrl }) {
        DevCaseImageCache.prefetchRecommendCard(context, Coil.imageLoader(context), card)
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        val interaction = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .widthIn(max = 260.dp)
                .fillMaxWidth()
                .clip(shape)
                .background(CardBg)
                .border(1.dp, SoftBorder, shape)
                .clickable(interactionSource = interaction, indication = null) {
                    // A blank tag opens nothing. Parsed cards never have one, but a card built
                    // another way might.
                    if (card.tag.isNotBlank()) onOpenMatching(card.tag)
                }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 素材叠放：错落旋转 + 偏移
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(88.dp),
                contentAlignment = Alignment.Center
            ) {
                // The three tables give each stacked slot its rotation in degrees and its
                // horizontal and vertical shift. Slot 3, for instance, turns 11° clockwise, moves
                // 10dp right and moves 5dp down.
                val tilts = listOf(-10f, -3f, 5f, 11f)
                val offsets = listOf((-10).dp, (-3).dp, 4.dp, 10.dp)
                val vOffsets = listOf(4.dp, 1.dp, 2.dp, 5.dp)
                // With no cases, three plain grey placeholders keep the fanned shape of the strip
                // instead of leaving it empty.
                if (cases.isEmpty()) {
                    repeat(3) { i ->
                        Box(
                            modifier = Modifier
                                .size(width = 72.dp, height = 54.dp)
                                .graphicsLayer {
                                    rotationZ = tilts.getOrElse(i) { 0f }
                                    translationX = offsets.getOrElse(i) { 0.dp }.toPx()
                                    translationY = vOffsets.getOrElse(i) { 0.dp }.toPx()
                                }
                                .clip(RoundedCornerShape(8.dp))
                                .background(CaseCellBg)
                                .border(1.5.dp, Color.White, RoundedCornerShape(8.dp))
                        )
                    }
                } else {
                    cases.forEachIndexed { index, item ->
                        val url = MediaUrl.resolve(item.coverUrl, MediaUrl.ImageVariant.Thumb)
                        Box(
                            modifier = Modifier
                                .size(width = 78.dp, height = 58.dp)
                                .graphicsLayer {
                                    rotationZ = tilts.getOrElse(index) { 0f }
                                    translationX = offsets.getOrElse(index) { 0.dp }.toPx()
                                    translationY = vOffsets.getOrElse(index) { 0.dp }.toPx()
                                    // Every cell is centred on the same point, so later indices
                                    // draw on top. Their shadow grows from 2dp for the first cell
                                    // to 5dp for the fourth to separate the layers.
                                    shadowElevation = (2 + index).dp.toPx()
                                }
                                .clip(RoundedCornerShape(8.dp))
                                .background(CaseCellBg)
                                .border(2.dp, Color.White, RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // A blank or unresolved cover leaves the grey cell showing. The
                            // request is remembered per url so that recomposition does not rebuild
                            // it.
                            if (!url.isNullOrBlank()) {
                                val request = remember(url) {
                                    DevCaseImageCache.imageRequest(
                                        context = context,
                                        url = url,
                                        variant = MediaUrl.ImageVariant.Thumb
                                    )
                                }
                                AsyncImage(
                                    model = request,
                                    contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = card.title.ifBlank { "开发案例" },
                color = LoginColors.Title,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (card.tag.isNotBlank()) {
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = card.tag,
                    color = TagFg,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(TagBg)
                        .padding(horizontal = 10.dp, vertical = 3.dp)
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The count appears only when total is positive, so a card without a total still reads
            // as a plain link.
            Text(
                text = if (card.total > 0) "查看匹配的案例 · ${card.total}" else "查看匹配的案例",
                color = Color(0xFFA3A3A3),
                fontSize = 12.sp
            )
        }
    }
}

/** 标签匹配案例抽屉 */
@Composable
fun CasesTagDrawerScreen(
    clientRepository: ClientRepository,
    tag: String,
    onBack: () -> Unit,
    onOpenCase: (DevelopmentCase) -> Unit
) {
    // Loads the first page whenever the tag or the retry counter changes, appends pages as the
    // grid nears its end, and maps the state to one of four bodies. The system back gesture and
    // the top-left button both call onBack.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyStaggeredGridState()

    // Every piece of state is keyed on tag, so opening another tag starts from an empty list and
    // the loading state.
    // loadMore takes the holders themselves; the screen reads and writes them through the vars.
    val casesState = remember(tag) { mutableStateOf<List<DevelopmentCase>>(emptyList()) }
    var cases by casesState
    val totalState = remember(tag) { mutableIntStateOf(0) }
    var total by totalState
    val pageState = remember(tag) { mutableIntStateOf(1) }
    var page by pageState
    val hasMoreState = remember(tag) { mutableStateOf(true) }
    var hasMore by hasMoreState
    val loadingState = remember(tag) { mutableStateOf(true) }
    var loading by loadingState
    val loadingMoreState = remember(tag) { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    var error by remember(tag) { mutableStateOf<String?>(null) }
    val loadMoreErrorState = remember(tag) { mutableStateOf<String?>(null) }
    var loadMoreError by loadMoreErrorState
    // reload is a counter raised only by the error view's retry; its value matters only as a key
    // for the first-page effect.
    var reload by remember(tag) { mutableIntStateOf(0) }

    // Runs on open, on a tag change and on each retry. Paging fields are reset before the request
    // so a retry starts from page 1 with no stale error. Example: total 30 and a first page of 12
    // give hasMore true, while an empty first page gives hasMore false even when total is
    // positive.
    LaunchedEffect(tag, reload) {
        loading = true
        error = null
        loadMoreError = null
        page = 1
        total = 0
        hasMore = true
        try {
            val resp = clientRepository.listDevelopmentCases(
                page = 1,
                pageSize = TAG_CASE_PAGE_SIZE,
                tag = tag
            )
            cases = resp.list
            page = 1
            total = resp.total
            hasMore = cases.size < resp.total && resp.list.isNotEmpty()
            // Only the first eight covers of the first page are prefetched.
            DevCaseImageCache.prefetchCases(context, Coil.imageLoader(context), cases, limit = 8)
        } catch (e: Exception) {
            // A failed first page clears the list and stops paging, which switches the body to the
            // error view with its retry button.
            error = e.message ?: "加载失败"
            cases = emptyList()
            hasMore = false
        } finally {
            loading = false
        }
    }

    // Each emission carries the last visible index, the item count and whether a load is allowed.
    // distinctUntilChanged drops repeats, and FilteredFlow lets loadMore run only when the third
    // value is true and the last visible item is near the end.
    LaunchedEffect(listState, tag) {
        // The block reads the grid layout and the paging flags, so it emits again whenever
        // scrolling changes the layout or any flag flips. An empty layout reports index 0.
        snapshotFlow {
            val info = listState.layoutInfo
            val lastIdx = info.visibleItemsInfo.maxOfOrNull { it.index } ?: 0
            Triple(lastIdx, info.totalItemsCount, hasMore && !loadingMore && !loading && cases.isNotEmpty())
        }
            .distinctUntilChanged()
            .let(::FilteredFlow)
            .collect(
                LoadMoreCollector(
                    clientRepository, tag, context, loadingState, loadingMoreState, hasMoreState,
                    loadMoreErrorState, pageState, casesState, totalState
                )
            )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The title column below is padded 48dp on each side so its centred text stays clear
            // of this button.
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Text("‹", fontSize = 22.sp)
            }
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "匹配案例",
                    color = LoginColors.Title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (tag.isNotBlank()) {
                    Text(
                        text = tag,
                        color = Color(0xFF737373),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // A spinner shows only while the first page loads with nothing on screen, and the error
        // view only when there is an error and no cases. The empty message shows when loading
        // ended with no cases, and the grid otherwise. A load-more failure therefore never
        // replaces cases already shown.
        val bodyState = when {
            loading && cases.isEmpty() -> "loading"
            !error.isNullOrBlank() && cases.isEmpty() -> "error"
            cases.isEmpty() -> "empty"
            else -> "list"
        }

        PageBodyHost(
            bodyState,
            Modifier
                .weight(1f)
                .fillMaxWidth()
        ) { key ->
            when (key) {
                "loading" -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        PageLoadingIndicator(color = Color(0xFF171717))
                    }
                }
                "error" -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = error!!,
                            color = LoginColors.Error,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                        // Raising reload restarts the first-page effect above.
                        TextButton(onClick = { reload++ }) { Text("重试") }
                    }
                }
                "empty" -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = "暂无「$tag」相关案例",
                            color = Color(0xFFA3A3A3),
                            fontSize = 14.sp
                        )
                    }
                }
                else -> {
                    // Two fixed columns. The grid shares listState with the scroll effect above,
                    // which is how that effect sees the last visible item.
                    LazyVerticalStaggeredGrid(
                        columns = StaggeredGridCells.Fixed(2),
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalItemSpacing = 10.dp
                    ) {
                        // The current list is captured once, so the count, keys and content types
                        // in this pass all come from the same list even if a page lands meanwhile.
                        val shown = cases
                        items(
                            count = shown.size,
                            key = CaseItemKey({ it.id }, shown),
                            contentType = CaseItemType(shown)
                        ) { index -> CaseItemContent(this, index, shown, onOpenCase) }
                        // A full-width footer after the cases. In priority order it shows the
                        // load-more spinner, the load-more error with retry, or the end message.
                        // While more pages remain and nothing is loading, it is an empty padded
                        // row.
                        item(
                            key = "tag-cases-footer",
                            span = StaggeredGridItemSpan.FullLine
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                when {
                                    loadingMore -> {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(22.dp),
                                            color = Color(0xFF737373),
                                            strokeWidth = 2.dp
                                        )
                                        Spacer(Modifier.height(6.dp))
                                        Text("加载更多…", color = Color(0xFFA3A3A3), fontSize = 12.sp)
                                    }
                                    !loadMoreError.isNullOrBlank() -> {
                                        Text(loadMoreError!!, color = LoginColors.Error, fontSize = 12.sp)
                                        TextButton(
                                            onClick = {
                                                scope.launch {
                                                    // The retry launches a page load in the screen's
                                                    // coroutine scope with the same state holders the
                                                    // scroll trigger uses.
                                                    loadMorePage(
                                                        clientRepository, tag, context, loadingState, loadingMoreState,
                                                        hasMoreState, loadMoreErrorState, pageState, casesState, totalState
                                                    )
                                                }
                                            }
                                        ) { Text("重试") }
                                    }
                                    !hasMore -> {
                                        // The end message includes the count only when the server
                                        // reported a positive total.
                                        Text(
                                            text = if (total > 0) "已展示全部 $total 个案例" else "没有更多了",
                                            color = Color(0xFFC4C4C4),
                                            fontSize = 12.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads the next page of the tag drawer's cases into the screen's state holders.
 * The guard lets only one page request run at a time, and none while the first page loads.
 * page advances only after success, so a retry asks for the same page again.
 */
internal suspend fun loadMore(
    clientRepository: ClientRepository,
    tag: String,
    context: Context,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    loadMoreError: MutableState<String?>,
    page: MutableIntState,
    cases: MutableState<List<DevelopmentCase>>,
    total: MutableIntState
) {
    if (loading.value || loadingMore.value || !hasMore.value) return
    loadingMore.value = true
    loadMoreError.value = null
    try {
        val next = page.intValue + 1
        val resp = clientRepository.listDevelopmentCases(
            page = next,
            pageSize = TAG_CASE_PAGE_SIZE,
            tag = tag
        )
        // Merged by id so that a case returned on two pages is not shown twice. hasMore is then
        // judged on the merged size: with total 30 and 24 loaded, a page of 6 new cases reaches 30
        // and stops paging, and an empty page stops it at once.
        cases.value = mergeCases(cases.value, resp.list)
        page.intValue = next
        total.intValue = resp.total
        hasMore.value = cases.value.size < resp.total && resp.list.isNotEmpty()
        // Only the covers of the newly fetched page are prefetched, at most six.
        DevCaseImageCache.prefetchCases(context, Coil.imageLoader(context), resp.list, limit = 6)
    } catch (e: Exception) {
        // Cases and hasMore are left as they were, so the footer shows this message with its retry
        // button in place of the spinner.
        loadMoreError.value = e.message ?: "加载更多失败"
    } finally {
        // The flag is cleared in finally, so a failure or a cancelled coroutine still reopens the
        // guard for the next attempt.
        loadingMore.value = false
    }
}

/**
 * Appends, in order, each incoming case whose id is non-blank and not already in existing; for
 * example, existing [a, b] and incoming [b, c] give [a, b, c]. When existing is empty, incoming is
 * returned as it is, without this filtering.
 */
private fun mergeCases(
    existing: List<DevelopmentCase>,
    incoming: List<DevelopmentCase>
): List<DevelopmentCase> {
    if (existing.isEmpty()) return incoming
    val ids = existing.map { it.id }.toHashSet()
    val merged = existing.toMutableList()
    incoming.forEach { item ->
        if (item.id.isNotBlank() && item.id !in ids) {
            merged += item
        }
    }
    return merged
}

/**
 * Grid cell for one case: a cover whose height follows its aspect ratio, an optional tag chip over
 * the cover, and a title of up to two lines. A tap on the whole cell calls onClick without a
 * ripple.
 */
@Composable
internal fun TagCaseCard(
    dc: DevelopmentCase,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenTag: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    val cover = MediaUrl.resolve(dc.coverUrl)
    val shape = RoundedCornerShape(14.dp)
    // The measured ratio is kept per case id, so a cell that is reused for another case starts
    // again from that case's stored cardAspectRatio. Either value passes through clampCoverAspect
    // before use.
    val measuredAspect = remember(dc.id) { mutableStateOf<Float?>(null) }
    val aspect = clampCoverAspect(measuredAspect.value ?: dc.cardAspectRatio)
    val interaction = remember { MutableInteractionSource() }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(CaseCellBg)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspect)
                .background(Color(0xFFE5E5E5)),
            contentAlignment = Alignment.TopStart
        ) {
            if (!cover.isNullOrBlank()) {
                val request = remember(cover) { DevCaseImageCache.imageRequest(context, cover) }
                // Once the image decodes, its intrinsic size replaces the stored ratio. The state
                // is written only when the value differs, so a repeated success does not trigger
                // another layout.
                AsyncImage(
                    model = request,
                    contentDescription = dc.listTitle,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    onSuccess = { state ->
                        coverAspectFromPixels(
                            state.result.drawable.intrinsicWidth,
                            state.result.drawable.intrinsicHeight
                        )?.let { ratio ->
                            if (measuredAspect.value != ratio) measuredAspect.value = ratio
                        }
                    }
                )
            }
            // The chip is clickable only when onOpenTag is given. Its clickable comes before the
            // inner padding, so the padded area also takes the tap, and a tap on the chip goes to
            // the chip rather than to the card's onClick.
            dc.tag?.takeIf { it.isNotBlank() }?.let { tagChip ->
                Text(
                    text = tagChip,
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .then(if (onOpenTag != null) Modifier.clickable { onOpenTag(tagChip) } else Modifier)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        Text(
            text = dc.listTitle,
            color = LoginColors.Title,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp)
        )
    }
}
