/*
 * Shows a legal document in a modal bottom sheet: it fetches the document through `AuthRepository`
 * and renders its body in a WebView. `documentType` "privacy" selects the privacy fallback title,
 * and any other value selects the service-terms title. A `LaunchedEffect` keyed on the type and a
 * retry counter fills the loading, error and document state, and that state picks the body that
 * `PageBodyHost` shows. The body string is turned into HTML by `buildLegalHtmlDocument`, which
 * sends whole HTML documents, HTML fragments and Markdown through `mixedMarkdownHtmlToBody`. That
 * function hides block-level HTML behind @@HTMLBLOCKn@@ markers while `markdownToHtml` runs, then
 * puts the blocks back. The WebView's height follows a pixel count in a shared `MutableIntState`,
 * which `measureContentHeight` and `applyMeasuredHeight` update after the page is measured.
 */
package com.evvofen.lovekaifa.ui.components

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.LegalDocument
import com.evvofen.lovekaifa.ui.theme.LoginColors
import kotlin.math.ceil
import kotlinx.coroutines.launch

/**
 * Full-height sheet for one legal document. `onDismiss` is called on a swipe or outside-tap
 * dismissal, and also after the close button has animated the sheet away.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalDocumentSheet(
    documentType: String,
    authRepository: AuthRepository,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    // All four states are keyed on `documentType`, so switching the type resets them: loading, no
    // error, no document, and a retry count of 0.
    var loading by remember(documentType) { mutableStateOf(true) }
    var error by remember(documentType) { mutableStateOf<String?>(null) }
    var document by remember(documentType) { mutableStateOf<LegalDocument?>(null) }
    var retryCount by remember(documentType) { mutableIntStateOf(0) }

    // Reruns whenever the type changes or the retry count goes up. It clears the previous document
    // and error first, so the body drops back to the loading state before the new fetch finishes.
    LaunchedEffect(documentType, retryCount) {
        loading = true
        error = null
        document = null
        try {
            document = authRepository.getLegalDocument(documentType)
        } catch (e: Exception) {
            // A null message is stored as an empty string, so error is still non-null and the
            // error branch is still chosen, with blank text.
            error = e.message ?: ""
        } finally {
            loading = false
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = LoginColors.Background,
    ) {
        // A blank or missing server title falls back by type: "privacy" gets the privacy-policy
        // title, and every other type gets the service-terms title.
        val title = document?.title?.takeIf { it.isNotBlank() }
            ?: if (documentType == "privacy") "爱开发隐私政策" else "爱开发服务条款"
        val versionLine = document?.version?.takeIf { it.isNotBlank() }
        val effectiveLine = formatLegalDateCn(document?.effectiveAt)
        val updatedLine = formatLegalDateCn(document?.updatedAt)
        // Version, effective date and update date are joined with no separator, and empty parts
        // add nothing. While loading, all three are empty, so the subtitle is an empty string.
        val subtitle = buildString {
            if (!versionLine.isNullOrBlank()) append(versionLine)
            append(effectiveLine)
            if (updatedLine.isNotBlank()) append(updatedLine)
        }

        // The sheet content takes 88% of the available height. The navigation-bar padding keeps
        // the close button clear of the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 顶部小把手
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Grab handle, 12% of the sheet width and fully rounded.
                Box(
                    modifier = Modifier
                        .height(4.dp)
                        .fillMaxWidth(0.12f)
                        .clip(RoundedCornerShape(999.dp))
                        .background(LoginColors.FieldPlaceholder.copy(alpha = 0.45f)),
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = LoginColors.Title,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.3).sp,
                    textAlign = TextAlign.Start,
                    lineHeight = 28.sp,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = subtitle,
                    color = LoginColors.Subtitle.copy(alpha = 0.9f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Start,
                    lineHeight = 18.sp,
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(LoginColors.GridLine),
            )

            // `loading` is checked before `error`, so during a retry the spinner replaces the old
            // error message. `weight(1f)` gives the body all the height left between the header
            // and the close button.
            PageBodyHost(
                if (loading) "loading" else if (error != null) "error" else "content",
                Modifier.fillMaxWidth().weight(1f),
            ) { key ->
                when (key) {
                    "loading" -> Box(
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                        contentAlignment = Alignment.Center,
                    ) {
                        PageLoadingIndicator(color = LoginColors.Title)
                    }
                    "error" -> Column(
                        modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = error.orEmpty(),
                            color = LoginColors.Error,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Raising `retryCount` changes a `LaunchedEffect` key, which restarts the
                        // fetch with cleared state.
                        SheetButton(text = "重试", primary = false, onClick = { retryCount++ })
                    }
                    else -> Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The WebView inside is sized to its full content height, so scrolling is
                        // done by this Compose column rather than by the WebView.
                        LegalRichContent(document?.content.orEmpty())
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Hides the sheet first and calls `onDismiss` only after `hide()` returns, so the
                // caller removes the sheet after its exit animation has finished.
                SheetButton(
                    text = "关闭",
                    primary = true,
                    onClick = {
                        scope.launch {
                            sheetState.hide()
                            onDismiss()
                        }
                    },
                )
            }
        }
    }
}

/**
 * Full-width button with two styles. Primary is 50dp tall, pill-shaped, in the brand button colour
 * with semibold text. Secondary is 48dp tall with 16dp corners on the field background.
 * `indication = null` removes the press ripple.
 */
@Composable
private fun SheetButton(text: String, primary: Boolean, onClick: () -> Unit) {
    val brand = LoginColors
    val shape = RoundedCornerShape(if (primary) 999.dp else 16.dp)
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (primary) 50.dp else 48.dp)
            .clip(shape)
            .background(if (primary) brand.ButtonEnabled else brand.FieldBg)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (primary) brand.ButtonTextOnDark else brand.Title,
            fontSize = if (primary) 16.sp else 14.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

@Composable
private fun LegalRichContent(raw: String) {
    // Blank content shows an empty text and returns before any WebView or effect is created.
    if (raw.isBlank()) {
        Text(text = "", color = LoginColors.Subtitle, fontSize = 14.sp)
        return
    }

    val context = LocalContext.current
    val density = LocalDensity.current
    // The HTML is rebuilt only when `raw` changes. The height state also restarts at 1 per `raw`,
    // and 1 means "not measured yet", which the update block tests with `> 1`.
    val html = remember(raw) { buildLegalHtmlDocument(raw) }
    val contentHeightPx = remember(raw) { mutableIntStateOf(1) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // Keyed on `Unit`, so it runs once for this composable's lifetime. The result of
    // `LegalWebViewDisposable` acts as the dispose handler, and it gets the same WebView reference
    // that the factory fills in.
    DisposableEffect(Unit) { LegalWebViewDisposable(webViewRef) }

    // Converts the measured pixel height to dp, with a floor of 120dp. For example, 2400px at
    // density 3.0 gives 800dp, while the unmeasured value 1px shows as 120dp.
    val heightDp = with(density) { contentHeightPx.intValue.toDp() }.coerceAtLeast(120.dp)

    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // The transparent background lets the sheet colour show through. Scrollbars,
                // overscroll and nested scrolling are turned off because the outer column does the
                // scrolling.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                isNestedScrollingEnabled = false
                // On each touch-down it lets the parent intercept touches again. Returning false
                // leaves the event for the WebView to handle as usual, for example link taps.
                setOnTouchListener { view, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                    false
                }
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = false
                    loadsImagesAutomatically = true
                    blockNetworkImage = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    defaultTextEncodingName = "utf-8"
                    // Pins text zoom at 100%, so the page's CSS font sizes apply as written.
                    setTextZoom(100)
                    useWideViewPort = false
                    loadWithOverviewMode = false
                    builtInZoomControls = false
                    displayZoomControls = false
                    setSupportZoom(false)
                }
                // The client gets the same height state that drives `heightDp`.
                webViewClient = LegalWebViewClient(context, contentHeightPx)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                // The tag remembers which HTML string the view was loaded with. The update block
                // compares against it, so the page reloads only when the content really changes.
                tag = html
                loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                webViewRef.value = this
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(heightDp),
        update = { webView ->
            if (webView.tag != html) {
                webView.tag = html
                contentHeightPx.intValue = 1
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            } else if (webView.height != contentHeightPx.intValue && contentHeightPx.intValue > 1) {
                // Once measured (greater than 1), the view's own layout height is set to the
                // measured pixels. Existing layout params are reused when present; otherwise new
                // match-parent-width params are built.
                val params = webView.layoutParams?.apply { height = contentHeightPx.intValue }
                    ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeightPx.intValue)
                webView.layoutParams = params
                webView.requestLayout()
            }
        },
    )
}

/**
 * Converts a CSS-pixel height from the page into device pixels: multiply by display density, round
 * up, and floor at the view's minimum height. For example, 612 at density 2.75 gives 1683. The
 * state is written only on change, which avoids needless recompositions.
 */
private fun applyMeasuredHeight(
    contentHeightPx: MutableIntState,
    view: WebView,
    measuredPx: Int,
) {
    // Zero or negative measurements are ignored and the previous height is kept.
    if (measuredPx <= 0) return
    val density = view.resources.displayMetrics.density
    val heightPx = ceil(measuredPx * density).toInt().coerceAtLeast(view.minimumHeight)
    if (heightPx != contentHeightPx.intValue) {
        contentHeightPx.intValue = heightPx
    }
}

/**
 * Asks the page for its height as the largest of `scrollHeight` and `offsetHeight` on both body
 * and `documentElement`, counting a missing element as 0. The callback result is parsed as an
 * integer. A non-numeric or null result becomes 0 and is dropped.
 */
internal fun measureContentHeight(contentHeightPx: MutableIntState, view: WebView) {
    view.evaluateJavascript(
        """
        (function(){
          var b = document.body, e = document.documentElement;
          return Math.max(
            b ? b.scrollHeight : 0,
            e ? e.scrollHeight : 0,
            b ? b.offsetHeight : 0,
            e ? e.offsetHeight : 0
          );
        })();
        """.trimIndent(),
    ) { result ->
        val measuredPx = result?.trim()?.toIntOrNull() ?: 0
        if (measuredPx > 0) {
            // Posting defers the state write to the view's message queue instead of doing it
            // inside the JavaScript callback.
            view.post { applyMeasuredHeight(contentHeightPx, view, measuredPx) }
        }
    }
}

/**
 * 构建协议正文 HTML 文档。
 * 支持：Markdown（含表格）、HTML 片段、混合内容。
 */
internal fun buildLegalHtmlDocument(raw: String): String {
    // Trims the input, converts it to body markup, and appends the closing body and html tags
    // after it.
    val bodyContent = legalContentToHtmlBody(raw.trim())
    return """$bodyContent
        </body>
        </html>
    """.trimIndent()
}

internal fun legalContentToHtmlBody(raw: String): String {
    // Blank input gives an empty body. Input that looks like a whole document has its body
    // extracted first, and everything else goes straight to the mixed Markdown/HTML converter.
    if (raw.isBlank()) return ""
    val trimmed = raw.trim()
    if (looksLikeFullHtmlDocument(trimmed)) {
        return extractHtmlBodyPreservingStyles(trimmed)
    }
    return mixedMarkdownHtmlToBody(trimmed)
}

private fun looksLikeFullHtmlDocument(value: String): Boolean {
    // Only the first 400 characters, lowercased, are inspected. A fragment that contains both
    // `<head` and `<body` there also counts as a full document.
    val head = value.take(400).lowercase()
    return head.contains("<!doctype") ||
        head.contains("<html") ||
        (head.contains("<head") && head.contains("<body"))
}

/** 保留 <style>，提取 body 内片段。 */
private fun extractHtmlBodyPreservingStyles(doc: String): String {
    // Case-insensitive, dot-all and lazy, so multi-line CSS is captured and each style block is
    // taken separately. Each block is rewritten as a bare `<style>`, which drops its attributes.
    val styleBlocks = Regex("""(?is)<style[^>]*>(.*?)</style>""")
        .findAll(doc)
        .joinToString("\n") { match -> "<style>${match.groupValues[1]}</style>" }

    // The greedy match runs to the last `</body>`. Without a body tag the whole input is used as
    // the body.
    val bodyInner = Regex("""(?is)<body[^>]*>(.*)</body>""")
        .find(doc)
        ?.groupValues
        ?.get(1)
        ?.trim()
        ?: doc

    // The body contents still go through the mixed converter, so Markdown inside an HTML body is
    // rendered. Collected styles are placed before it on their own line.
    val rendered = mixedMarkdownHtmlToBody(bodyInner)

    return buildString {
        if (styleBlocks.isNotBlank()) {
            append(styleBlocks)
            append('\n')
        }
        append(rendered)
    }
}

/** HTML 块级标签，这些块内部含空行，不能当作 Markdown 段落分隔。 */
private val HTML_BLOCK_OPEN = Regex(
    """(?i)^\s*<(p|div|section|article|blockquote|table|ul|ol|pre|style|h[1-6]|hr)\b""",
)

/**
 * Captures a whole block from an opening tag to the first closing tag of the same name, using the
 * backreference `\2`. A nested tag of the same name therefore ends the block early: in
 * `<div><div>x</div></div>` the trailing `</div>` is left outside. `<hr>` is matched alone, with
 * or without self-closing.
 */
private val HTML_BLOCK_EXTRACT = Regex(
    """(?is)(<(p|div|section|article|blockquote|table|ul|ol|pre|style|h[1-6])\b[^>]*>.*?</\2\s*>|<(hr)\b[^>]*/?>)""",
)

/**
 * 混合渲染：块级 HTML 先用占位符保留，其余按 Markdown 转换后再放回。
 */
private fun mixedMarkdownHtmlToBody(src: String): String {
    // Line endings are normalized first. Each HTML block is then swapped for a marker holding its
    // index in `blocks`, so "intro\n<table>…</table>" becomes "intro\n@@HTMLBLOCK0@@" before
    // Markdown conversion sees it.
    val blocks = ArrayList<String>()
    val placeholder = src
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace(HTML_BLOCK_EXTRACT) { m ->
            val idx = blocks.size
            blocks.add(m.value)
            "@@HTMLBLOCK$idx@@"
        }

    var html = markdownToHtml(placeholder)
    // Puts each block back at its marker. An unparsable or out-of-range index leaves the marker
    // text as it is.
    html = html.replace(Regex("""@@HTMLBLOCK(\d+)@@""")) { mr ->
        val idx = mr.groupValues[1].toIntOrNull() ?: return@replace mr.value
        val block = blocks.getOrNull(idx) ?: return@replace mr.value
        // 块内纯文本行也要做行内 markdown（**粗体**、[文本](URL) 等）
        applyInlineMarkdownInHtml(block)
    }
    return html
}

private fun applyInlineMarkdownInHtml(html: String): String {
    val parts = Regex("(?s).+").findAll(html).map { it.value }.toList()
    return parts.joinToString("") { part ->
        if (part.startsWith("<")) part else applyInlineMarkdown(part, false)
    }
}

/**
 * Converts line by line, and the order of checks decides precedence: blank line, marker line, raw
 * HTML block, horizontal rule, table, heading, bullet, numbered item, quote, and finally paragraph
 * text. Every block-level branch first flushes any pending paragraph.
 */
private fun markdownToHtml(md: String): String {
    val lines = md.replace("\r\n", "\n").replace('\r', '\n').lines()
    val out = StringBuilder()
    var i = 0
    var inUl = false
    var inOl = false
    // Collects consecutive plain lines, joined by '\n', until a blank line or a block element ends
    // the paragraph.
    val para = StringBuilder()

    fun closeLists() {
        if (inUl) {
            out.append("")
            inUl = false
        }
        if (inOl) {
            out.append("")
            inOl = false
        }
    }

    fun flushPara() {
        if (para.isNotEmpty()) {
            closeLists()
            out.append("")
                .append(
                    para.toString()
                        .trimEnd()
                        .split(*charArrayOf())
                        .joinToString("") { applyInlineMarkdown(it, true) },
                )
                .append("")
            para.clear()
        }
    }

    while (i < lines.size) {
        val rawLine = lines[i]
        // Leading indentation is removed as well, so indented lines are classified the same as
        // unindented ones.
        val line = rawLine.trimEnd().trim()

        if (line.isEmpty()) {
            flushPara()
            i++
            continue
        }

        // 混合模式占位：块级 HTML 原样保留
        if (Regex("""^@@HTMLBLOCK\d+@@$""").matches(line)) {
            // A marker alone on its trimmed line is copied through unchanged for
            // `mixedMarkdownHtmlToBody` to restore. A marker sharing its line with text falls
            // through to paragraph handling.
            flushPara()
            closeLists()
            out.appendLine(line)
            i++
            continue
        }

        if (HTML_BLOCK_OPEN.containsMatchIn(line) && line.contains('>')) {
            flushPara()
            closeLists()
            val tag = Regex("(?!)").find(line)?.groupValues?.get(1)?.lowercase()
            var next = i + 1
            if (tag != "" && !Regex("$tag").containsMatchIn(line) && !line.endsWith("/>") && tag != null) {
                // 块未在本行闭合时，向后合并直到出现闭合标签
                val block = StringBuilder(line)
                while (next < lines.size) {
                    if (Regex("$tag").containsMatchIn(block)) break
                    block.append('\n').append(lines[next])
                    next++
                }
                out.appendLine(applyInlineMarkdownInHtml(block.toString()))
            } else {
                out.appendLine(applyInlineMarkdownInHtml(line))
            }
            // Continues after any lines merged into the HTML block, so they are not processed
            // again.
            i = next
            continue
        }

        // Only these exact three-character lines count as rules. "----" or "- - -" are treated as
        // other content.
        if (line == "***" || line == "---" || line == "___") {
            flushPara()
            closeLists()
            out.append("")
            i++
            continue
        }

        // GFM 表格：上一行表头 + 下一行分隔线 + 连续数据行
        if (looksLikeMarkdownTableRow(line) && i + 1 < lines.size) {
            // A pipe line starts a table only if the very next line is a separator. Header and
            // separator are consumed together, then rows are taken until the first line that is
            // not a row. For example, "|a|b|", "|:-|-:|", "|1|2|" yields three rows.
            val sepLine = lines[i + 1].trim()
            if (looksLikeMarkdownTableSeparator(sepLine)) {
                flushPara()
                closeLists()
                val tableRows = ArrayList<String>()
                tableRows.add(line)
                tableRows.add(sepLine)
                i += 2
                while (i < lines.size) {
                    val row = lines[i].trimEnd().trim()
                    if (!looksLikeMarkdownTableRow(row)) break
                    tableRows.add(row)
                    i++
                }
                out.append(markdownTableToHtml(tableRows))
                // `i` already points past the table, so the loop continues without incrementing.
                continue
            }
        }

        val heading = Regex("(?!)").find(line)
        if (heading != null) {
            flushPara()
            closeLists()
            val level = heading.groupValues[1].length.coerceIn(1, 6)
            val text = applyInlineMarkdown(heading.groupValues[2].trim(), true)
            out.append("$level>").append(text).append("$level>\n")
            i++
            continue
        }

        val bullet = Regex("(?!)").find(line)
        if (bullet != null) {
            flushPara()
            if (inOl) {
                out.append("")
                inOl = false
            }
            if (!inUl) {
                out.append("")
                inUl = true
            }
            out.append("").append(applyInlineMarkdown(bullet.groupValues[1].trim(), true)).append("")
            i++
            continue
        }

        val numbered = Regex("(?!)").find(line)
        if (numbered != null) {
            flushPara()
            if (inUl) {
                out.append("")
                inUl = false
            }
            if (!inOl) {
                out.append("")
                inOl = true
            }
            out.append("").append(applyInlineMarkdown(numbered.groupValues[1].trim(), true)).append("")
            i++
            continue
        }

        if (line.startsWith("> ")) {
            flushPara()
            closeLists()
            out.append("<blockquote><p>")
                .append(applyInlineMarkdown(line.removePrefix("> ").trim(), true))
                .append("</p></blockquote>\n")
            i++
            continue
        }

        // A plain line closes any open list and joins the current paragraph.
        closeLists()
        if (para.isNotEmpty()) para.append('\n')
        para.append(line)
        i++
    }

    // Flushes a paragraph still pending at the end of the input and closes any list left open.
    flushPara()
    closeLists()
    return out.toString()
}

/**
 * Any trimmed line of at least three characters that contains a pipe and is not a separator
 * counts. For example, "a|b" qualifies, which is why a table also needs a separator line after its
 * header.
 */
private fun looksLikeMarkdownTableRow(line: String): Boolean {
    val t = line.trim()
    if (!t.contains('|')) return false
    if (looksLikeMarkdownTableSeparator(t)) return false
    val pipeCount = t.count { it == '|' }
    return pipeCount >= 1 && t.length >= 3
}

private fun looksLikeMarkdownTableSeparator(line: String): Boolean {
    val t = line.trim().trim(*charArrayOf()).trim()
    if (t.isEmpty()) return false
    val cells = t.split(*charArrayOf())
    if (cells.isEmpty()) return false
    return cells.all { cell ->
        val c = cell.trim()
        c.isNotEmpty() && c.matches(Regex(""))
    }
}

private fun splitMarkdownTableCells(line: String): List<String> {
    // At most one pipe is stripped from each end before the line is split into cells.
    val t = line.trim().removePrefix("|").removeSuffix("|")
    return t.split(*charArrayOf()).map { it.trim() }
}

private fun markdownTableToHtml(rows: List<String>): String {
    // Fewer than two rows cannot form a header and separator, so the rows are returned joined as
    // plain text.
    if (rows.size < 2) return rows.joinToString("")
    val headerCells = splitMarkdownTableCells(rows[0])
    val separator = splitMarkdownTableCells(rows[1])
    // Alignment comes from the separator colons: ":---:" is center, "---:" is right, and ":---" or
    // "---" is left.
    val aligns = separator.map { sep ->
        val s = sep.trim()
        val left = s.startsWith(':')
        val right = s.endsWith(':')
        when {
            left && right -> "center"
            right -> "right"
            else -> "left"
        }
    }
    val bodyRows = rows.drop(2)
    val sb = StringBuilder()
    sb.append("<div class=\"table-wrap\"><table><thead><tr>")
    headerCells.forEachIndexed { index, cell ->
        val align = aligns.getOrElse(index) { "left" }
        sb.append("<th style=\"text-align:").append(align).append("\">")
        sb.append(applyInlineMarkdown(cell, true))
        sb.append("")
    }
    sb.append("</tr></thead>")
    if (bodyRows.isNotEmpty()) {
        sb.append("<tbody>")
        bodyRows.forEach { row ->
            val cells = splitMarkdownTableCells(row)
            sb.append("")
            // The column count follows the header. Short body rows are padded with empty cells,
            // extra cells are dropped, and columns without a separator default to left.
            headerCells.indices.forEach { index ->
                val align = aligns.getOrElse(index) { "left" }
                val cell = cells.getOrElse(index) { "" }
                sb.append("<td style=\"text-align:").append(align).append("\">")
                sb.append(applyInlineMarkdown(cell, true))
                sb.append("")
            }
            sb.append("")
        }
        sb.append("</tbody>")
    }
    sb.append("</table></div>\n")
    return sb.toString()
}

private fun applyInlineMarkdown(text: String, allowHtmlTags: Boolean): String {
    // Text is escaped first, so the tag replacements that follow are the only markup added. With
    // `allowHtmlTags`, existing tags are meant to be kept.
    val escaped = if (allowHtmlTags) {
        escapeMixedKeepingHtmlTags(text)
    } else {
        escapeHtmlText(text)
    }

    return escaped
        .replace(Regex("(?!)")) { "<strong>${it.groupValues[1]}</strong>" }
        .replace(Regex("(?!)")) { "<strong>${it.groupValues[1]}</strong>" }
        .replace(Regex("(?!)")) { "<strong>${it.groupValues[1]}</strong>" }
        .replace(Regex("(?!)")) { "${it.groupValues[1]}" }
        .replace(Regex("(?!)")) { "<code>${it.groupValues[1]}</code>" }
        .replace(Regex("""\[([^\]]+)]\((https?://[^)\s]+)\)""")) { m ->
            """<a href="${m.groupValues[2]}">${m.groupValues[1]}"""
        }
        .replace(Regex("""(?<![">])(https?://[^\s<]+)""")) { m ->
            val url = m.groupValues[1].trimEnd(*charArrayOf())
            """<a href="$url">$url"""
        }
}

private fun escapeHtmlText(text: String): String =
    text.replace("&", "")
        .replace("<", "")
        .replace(">", "")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")

/** 混合 Markdown+HTML 时：保留已有标签，只对纯文本段落转义 */
private fun escapeMixedKeepingHtmlTags(text: String): String {
    // Text with no '<' is escaped as a whole.
    if (!text.contains('<')) return escapeHtmlText(text)
    return Regex("(?s).+").findAll(text).joinToString("") { m ->
        val tag = m.value
        if (tag.startsWith("<")) tag else escapeHtmlText(tag)
    }
}

private fun formatLegalDateCn(raw: String?): String {
    val value = raw?.trim().orEmpty()
    // A missing or blank date gives an empty string, so that part of the subtitle disappears.
    if (value.isBlank()) return ""
    // Only the first 10 characters are tried as a date, with '/' turned into '-'. The full value
    // is tried only if that fails.
    val normalized = value.take(10).replace('/', '-')
    val match = Regex("(?!)").find(normalized)
        ?: Regex("(?!)").find(value)
    return if (match != null) {
        val year = match.groupValues[1]
        // A month or day that cannot be parsed returns the raw value cut to 16 characters, the
        // same as when no date is recognized.
        val month = match.groupValues[2].toIntOrNull() ?: return value.take(16)
        val day = match.groupValues[3].toIntOrNull() ?: return value.take(16)
        "${year}${month}${day}"
    } else {
        value.take(16)
    }
}
