/*
 * Shared enter and exit animations for page content, built on Compose animation APIs.
 * pageLoadTransition builds one transform that is reused by PageLoadHost, which swaps between a
 * spinner and the real page on a Boolean, and by PageBodyHost, which swaps between bodies on a
 * string key. ContentAppear and PageLoadingIndicator each animate themselves in once, when they
 * are first composed. They do this by flipping a local flag from false to true right after
 * composition.
 */
package com.evvofen.lovekaifa.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 统一缓动与时长 —— 进入 320ms / 退出 160ms FastOutSlowIn */
private val LoadEase: Easing = FastOutSlowInEasing
/**
 * These durations are used by pageLoadTransition and ContentAppear; PageLoadingIndicator uses its
 * own shorter timings.
 */
private const val EnterMs: Int = 320
private const val ExitMs: Int = 160

/**
 * Generic over S so the Boolean and String hosts share one spec. New content fades in, rises from
 * 1/18 of its height (360px tall starts 20px low) and grows from 0.985. Old content fades and
 * shrinks to 0.99 in 160ms, so it is gone halfway through the 320ms enter.
 */
fun <S> pageLoadTransition(): AnimatedContentTransitionScope<S>.() -> ContentTransform = {
    (
        fadeIn(tween(EnterMs, easing = LoadEase)) +
            slideInVertically(tween(EnterMs, easing = LoadEase)) { h -> h / 18 } +
            scaleIn(tween(EnterMs, easing = LoadEase), initialScale = 0.985f)
        ) togetherWith (
        fadeOut(tween(ExitMs, easing = LoadEase)) +
            scaleOut(tween(ExitMs, easing = LoadEase), targetScale = 0.99f)
        )
}

/**
 * 单个内容块入场：fade + 1/20 高度上滑 + 0.985→1.0 缩放。
 * 用于首屏 / 列表项 / 卡片逐个浮现。
 */
@Composable
fun ContentAppear(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Starts false so AnimatedVisibility sees a false-to-true change and plays the enter
    // animation; starting true would show the content with no animation.
    var visible by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time the composable enters composition; recompositions
    // do not replay the entrance.
    LaunchedEffect(Unit) { visible = true }

    // The slide starts 1/20 of the content's height below its place, so 400px of content begins
    // 20px low.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter =
            fadeIn(tween(EnterMs, easing = LoadEase)) +
                slideInVertically(tween(EnterMs, easing = LoadEase)) { h -> h / 20 } +
                scaleIn(tween(EnterMs, easing = LoadEase), initialScale = 0.985f),
        exit = fadeOut(animationSpec = tween(ExitMs)),
    ) {
        content()
    }
}

/**
 * 当前数据未就绪：展示小尺寸 CircularProgressIndicator，
 * 带 fade + scale 入场和 fade 退出动画。
 */
@Composable
fun PageLoadingIndicator(
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF171717),
    size: Dp = 28.dp,
    strokeWidth: Dp = 2.5.dp,
) {
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }

    // Fade finishes at 220ms and the scale from 0.86 at 240ms, quicker than the page transition
    // around it.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter =
            fadeIn(tween(220, easing = LoadEase)) +
                scaleIn(tween(240, easing = LoadEase), initialScale = 0.86f),
        exit = fadeOut(animationSpec = tween(120)),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(size),
            color = color,
            strokeWidth = strokeWidth,
        )
    }
}

/**
 * 整页 loading ↔ 真实内容交接容器。
 *
 * `visible == true` 时渲染 `PageLoadingIndicator`；
 * `visible == false` 时切到 [content]。两者之间用 `AnimatedContent` 做 fade + scale + slide 过渡。
 *
 * 适用场景：整页数据未就绪前显示小圈转圈，就绪后由 loading 切到真实内容。
 */
@Composable
fun PageLoadHost(
    visible: Boolean,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF171717),
    content: @Composable () -> Unit,
) {
    // Here true means loading. When the flag changes, the outgoing branch stays composed while it
    // exits, and the incoming branch enters at the same time.
    AnimatedContent(
        targetState = visible,
        modifier = modifier,
        transitionSpec = pageLoadTransition(),
        label = "pageLoadHost",
    ) { target ->
        if (target) {
            // Filling the host centres the 28dp spinner in the whole page area.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                PageLoadingIndicator(color = color)
            }
        } else {
            content()
        }
    }
}

/**
 * 页面主体内容交接容器：按 [stateKey] 在不同内容之间做 fade + scale + slide 过渡。
 * 适用于 `when(state) { Loading-> ...; Success-> ...; Error-> ... }` 切换。
 */
@Composable
fun PageBodyHost(
    stateKey: String,
    modifier: Modifier = Modifier,
    content: @Composable (String) -> Unit,
) {
    // Equal keys trigger no transition. Each slot receives its own key, so content should branch
    // on that parameter rather than on outer state, or the exiting slot would redraw the new body.
    AnimatedContent(
        targetState = stateKey,
        modifier = modifier,
        transitionSpec = pageLoadTransition(),
        label = "pageBodyHost",
    ) { key ->
        content(key)
    }
}
