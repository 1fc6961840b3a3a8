/*
 * Shows the detail page of one development case. Any preview whose id matches caseId is shown at
 * once, then the full case is fetched from the repository and replaces it, and the images of both
 * are prefetched through DevCaseImageCache. The screen picks one of three string states (loading,
 * missing, ready) and animates between them; the ready state lays out title, subtitle, cover and
 * content blocks in a scrolling column. Tapping an image stores a resolved URL in viewerUrl, which
 * opens MediaViewerHost on top, and while it is set the back actions close the viewer instead of
 * leaving.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import coil.compose.AsyncImage
import com.evvofen.lovekaifa.core.DevCaseImageCache
import com.evvofen.lovekaifa.core.MediaUrl
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DevelopmentCase
import com.evvofen.lovekaifa.ui.components.PageLoadingIndicator
import com.evvofen.lovekaifa.ui.components.pageLoadTransition
import com.evvofen.lovekaifa.ui.media.MediaViewerHost
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget
import com.evvofen.lovekaifa.ui.theme.LoginColors

@Composable
fun DevCaseDetailScreen(
    clientRepository: ClientRepository,
    caseId: String,
    preview: DevelopmentCase? = null,
    onBack: () -> Unit,
) {
    // Single source for whether the full-screen viewer is open: null means closed, any string
    // means it shows that URL.
    var viewerUrl by remember { mutableStateOf<String?>(null) }
    // While a URL is set this handler is disabled, so system back never calls onBack with the
    // viewer open.
    BackHandler(enabled = viewerUrl == null, onBack = onBack)

    val scroll = rememberScrollState()
    val context = LocalContext.current
    // Keyed on caseId so switching cases drops old data; a preview for another id is ignored, e.g.
    // a preview with id "a" and caseId "b" starts with null and shows the loading state.
    var data by remember(caseId) {
        mutableStateOf(preview?.takeIf { it.id == caseId })
    }
    // Starts true so the first frame, before the fetch effect runs, shows loading rather than the
    // "missing" state.
    var isLoading by remember(caseId) { mutableStateOf(true) }
    var loadError by remember(caseId) { mutableStateOf<String?>(null) }

    // Warms only the cover of a matching preview, so it can appear while the full case is still
    // being fetched; re-runs if the preview's id or cover changes.
    LaunchedEffect(preview?.id, preview?.coverUrl) {
        if (preview == null || preview.id != caseId) return@LaunchedEffect
        DevCaseImageCache.prefetch(context, Coil.imageLoader(context), listOfNotNull(preview.coverUrl))
    }

    // LaunchedEffect cancels the running coroutine and restarts when caseId changes, so a fetch
    // for an old id does not keep running.
    LaunchedEffect(caseId) {
        isLoading = true
        loadError = null
        try {
            val loaded = clientRepository.getDevelopmentCase(caseId)
            data = loaded
            DevCaseImageCache.prefetchCases(context, Coil.imageLoader(context), listOf(loaded))
        } catch (e: Exception) {
            // An error is only surfaced when there is nothing better to show: with no data it
            // feeds the "missing" state, and with a preview that has no content blocks it replaces
            // the inline block area. A preview that already has blocks stays and the failure is
            // dropped. The exception's message is used, with fixed fallback text when it is null.
            if (data == null) loadError = (e as? AuthException)?.message ?: e.message ?: "加载失败"
            if (data != null && data?.contentBlocks.isNullOrEmpty()) {
                loadError = (e as? AuthException)?.message ?: e.message ?: "详情加载失败"
            }
        } finally {
            // Runs on success and on failure, so the spinners never stay after the fetch ends.
            isLoading = false
        }
    }

    // Local copy so the nullable state can be smart-cast in the code below.
    val current = data
    // A null or blank tag falls back to fixed title text.
    val tag = current?.tag?.takeIf { it.isNotBlank() } ?: "开发案例"

    // Prefers the original-size variant; blank results leave the viewer closed.
    fun openImage(raw: String?) {
        // The chain ends at the trimmed raw string, so a value MediaUrl cannot resolve can still
        // open the viewer if it is not blank.
        val url = MediaUrl.resolve(raw, MediaUrl.ImageVariant.Original)
            ?: MediaUrl.resolve(raw)
            ?: raw?.trim().orEmpty()
        if (url.isNotBlank()) viewerUrl = url
    }

    // Loading wins only when there is nothing to draw; a matching preview goes straight to "ready"
    // while the fetch continues. E.g. preview present and isLoading true gives "ready", no data
    // and isLoading false gives "missing".
    val detailState = when {
        isLoading && current == null -> "loading"
        current == null -> "missing"
        else -> "ready"
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color.White)
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // Mirrors the BackHandler: the first press closes an open viewer, and only a press
            // with no viewer open calls onBack.
            RowTopBar(
                title = tag,
                onBack = {
                    if (viewerUrl != null) viewerUrl = null else onBack()
                },
            )
            // The state is a string key, so the transition only plays when the state changes, not
            // on every data update within "ready".
            AnimatedContent(
                targetState = detailState,
                transitionSpec = pageLoadTransition(),
                label = "devCaseDetailLoad",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) { key ->
                when (key) {
                    "loading" -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) { PageLoadingIndicator(color = Color(0xFF171717)) }
                    }
                    "missing" -> {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Shows the message set by the failed fetch, or fixed not-found text
                            // when the case simply came back empty.
                            Text(
                                loadError ?: "案例不存在",
                                color = LoginColors.Error,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    else -> {
                        // "ready" is chosen only with non-null data, but this lambda reads the
                        // outer value; the guard draws nothing if it is null at that point.
                        val dc = current ?: return@AnimatedContent
                        // The scroll state is remembered without a key, so the position is not
                        // reset by caseId.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .fillMaxWidth()
                                .verticalScroll(scroll)
                                .padding(bottom = 32.dp),
                        ) {
                            Text(
                                dc.detailTitle,
                                color = LoginColors.Title,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 32.sp,
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                            )

                            dc.subtitle?.takeIf { it.isNotBlank() }?.let {
                                Text(
                                    it,
                                    color = Color(0xFF737373),
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Normal,
                                    lineHeight = 22.sp,
                                    modifier = Modifier.padding(horizontal = 20.dp),
                                )
                            }

                            // The cover is drawn only when it resolves to a non-blank URL; the tap
                            // passes the raw value so openImage can ask for the original variant.
                            val cover = MediaUrl.resolve(dc.coverUrl)
                            if (!cover.isNullOrBlank()) {
                                Spacer(Modifier.height(16.dp))
                                CaseImage(cover, dc.detailTitle, shape = 16.dp, onClick = {
                                    openImage(dc.coverUrl)
                                })
                            }

                            // Null content blocks are treated as an empty list.
                            val blocks = dc.contentBlocks.orEmpty()
                            // Inline spinner for the case where a preview is on screen but its
                            // blocks are still being fetched.
                            if (isLoading && blocks.isEmpty()) {
                                Spacer(Modifier.height(28.dp))
                                Box(
                                    Modifier.fillMaxWidth(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(22.dp),
                                        strokeWidth = 2.dp,
                                        color = Color(0xFFA3A3A3),
                                    )
                                }
                            }

                            // Block types are matched case-insensitively; unknown types draw
                            // nothing, and text blocks that are empty after trimming are skipped.
                            blocks.forEach { block ->
                                when (block.type.lowercase()) {
                                    "text" -> block.text?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let { text ->
                                        Spacer(Modifier.height(18.dp))
                                        Text(
                                            text,
                                            color = Color(0xFF262626),
                                            fontSize = 15.sp,
                                            lineHeight = 24.sp,
                                            modifier = Modifier.padding(horizontal = 20.dp),
                                        )
                                    }
                                    "image" -> {
                                        val img = MediaUrl.resolve(block.url)
                                        if (!img.isNullOrBlank()) {
                                            Spacer(Modifier.height(16.dp))
                                            // The caption is the content description even when
                                            // blank, but it is only drawn as text when non-blank;
                                            // without a caption the title plus a fixed suffix
                                            // describes the image.
                                            CaseImage(
                                                img,
                                                block.caption ?: "${dc.detailTitle} 配图",
                                                shape = 14.dp,
                                                onClick = { openImage(block.url) },
                                            )
                                            block.caption?.takeIf { it.isNotBlank() }?.let { cap ->
                                                Spacer(Modifier.height(6.dp))
                                                Text(
                                                    cap,
                                                    color = Color(0xFFA3A3A3),
                                                    fontSize = 12.sp,
                                                    modifier = Modifier.padding(horizontal = 20.dp),
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            // The placeholder appears only after a fetch that ended without error
                            // and with no blocks.
                            if (!isLoading && blocks.isEmpty() && loadError == null) {
                                Spacer(Modifier.height(20.dp))
                                Text(
                                    "更多案例细节即将补充。",
                                    color = Color(0xFFA3A3A3),
                                    fontSize = 14.sp,
                                    modifier = Modifier.padding(horizontal = 20.dp),
                                )
                            }

                            // Never shown together with the placeholder, since that one needs
                            // loadError to be null and this one needs it non-blank.
                            if (!loadError.isNullOrBlank() && blocks.isEmpty() && !isLoading) {
                                Spacer(Modifier.height(16.dp))
                                Text(
                                    loadError!!,
                                    color = LoginColors.Error,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(horizontal = 20.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        // Placed after the Column inside the Box so it draws over the page; the dismiss callback
        // clears viewerUrl, which also re-enables the BackHandler.
        MediaViewerHost(
            viewerUrl?.let { MediaViewerTarget.Image(it) },
            { viewerUrl = null },
        )
    }
}

/**
 * Back button pinned to the start, title centred across the full width and cut to one line with an
 * ellipsis.
 */
@Composable
private fun RowTopBar(title: String, onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
    ) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = LoginColors.Title,
            )
        }
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = LoginColors.Title,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** 等比展示；成功后按 Drawable 固有宽高设定框比例，避免裁切。 */
@Composable
private fun CaseImage(
    url: String,
    contentDescription: String,
    shape: Dp = 14.dp,
    onClick: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Frame starts at 4:3 until the image decodes; keyed on url so a new URL goes back to 4:3.
    val aspectRatio = remember(url) { mutableFloatStateOf(4f / 3f) }
    val imageShape = RoundedCornerShape(shape)
    // The request is built once per URL, so recomposition does not create a new request.
    val request = remember(url) { DevCaseImageCache.imageRequest(context, url) }
    // The ratio is clamped to 0.2..4 before use, e.g. a 100 by 1000 image gives 0.1, which becomes
    // 0.2, a frame five times as tall as wide; ContentScale.Fit then keeps the whole image inside
    // the frame.
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        imageLoader = Coil.imageLoader(context),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(imageShape)
            .background(Color(0xFFF5F5F5))
            .aspectRatio(aspectRatio.floatValue.coerceIn(0.2f, 4f))
            .then(
                if (onClick != null) {
                    // Click without a ripple, since indication is null.
                    val interaction = remember { MutableInteractionSource() }
                    Modifier.clickable(
                        interactionSource = interaction,
                        indication = null,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            ),
        contentScale = ContentScale.Fit,
        onSuccess = { state ->
            val drawable = state.result.drawable
            val w = drawable.intrinsicWidth
            val h = drawable.intrinsicHeight
            if (w > 0 && h > 0) {
                // E.g. a 1200 by 800 result sets 1.5. Drawables that report no intrinsic size give
                // non-positive values and leave the previous ratio in place.
                aspectRatio.floatValue = w.toFloat() / h.toFloat()
            }
        },
    )
}
