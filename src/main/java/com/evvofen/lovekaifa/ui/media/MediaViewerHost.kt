/*
 * Shows a full-screen overlay for an image, video or file target, animating it in when a target
 * arrives and out when it becomes null. The last non-null target is kept in remembered state so
 * the exit animation still has content to draw after the caller clears it. File targets slide in
 * sideways over white, while images and videos scale in over black. Each viewer gets onClose so it
 * can ask the caller to clear the target.
 */
package com.evvofen.lovekaifa.ui.media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex

/**
 * 媒体查看宿主：展示图片/视频/文件预览。
 */
@Composable
fun MediaViewerHost(
    target: MediaViewerTarget?,
    onClose: () -> Unit
) {
    // 缓存最近一次的目标，关闭动画期间继续显示内容
    var cached by remember { mutableStateOf<MediaViewerTarget?>(null) }
    // Assigned during composition: a null target leaves the previous value in place, and a new
    // non-null target replaces it at once.
    if (target != null) cached = target
    // Read from cached rather than target, so the exit transition matches the content that is
    // leaving even though target is already null.
    val isFile = cached is MediaViewerTarget.File
    val enter = if (isFile) {
        // Fades over 220 ms while sliding in from one fifth of the width to the right. For
        // example, a 1080 px wide overlay starts 216 px right and arrives over 280 ms.
        fadeIn(animationSpec = tween(220)) + slideInHorizontally(
            animationSpec = tween(280),
            initialOffsetX = { it / 5 }
        )
    } else {
        // Fades in while growing from 94% to full size.
        fadeIn(animationSpec = tween(220)) + scaleIn(
            animationSpec = tween(240),
            initialScale = 0.94f
        )
    }
    val exit = if (isFile) {
        // Mirrors the enter animation by sliding back out to the right by a fifth of the width.
        fadeOut(animationSpec = tween(180)) + slideOutHorizontally(
            animationSpec = tween(220),
            targetOffsetX = { it / 5 }
        )
    } else {
        fadeOut(animationSpec = tween(180)) + scaleOut(
            animationSpec = tween(180),
            targetScale = 0.94f
        )
    }

    // Visibility follows target rather than cached, and the high zIndex draws the overlay above
    // its siblings.
    AnimatedVisibility(
        visible = target != null,
        modifier = Modifier.fillMaxSize().zIndex(100f),
        enter = enter,
        exit = exit
    ) {
        val current = cached
        // cached is null only before any target has been shown, so nothing is drawn then.
        if (current != null) {
            // The clickable with no indication and an empty handler consumes taps without a
            // ripple, so they do not reach the content underneath.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(if (current is MediaViewerTarget.File) Color.White else Color.Black)
                    .clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() }
                    ) { },
                contentAlignment = Alignment.TopStart
            ) {
                when (current) {
                    is MediaViewerTarget.Image -> ImageViewerScreen(
                        imageUrl = current.url,
                        onClose = onClose,
                        modifier = Modifier.fillMaxSize()
                    )

                    is MediaViewerTarget.Video -> VideoViewerScreen(
                        videoUrl = current.url,
                        onClose = onClose,
                        modifier = Modifier.fillMaxSize()
                    )

                    is MediaViewerTarget.File -> FileViewerScreen(
                        fileUrl = current.url,
                        fileName = current.fileName,
                        mimeType = current.mime,
                        sizeBytes = current.sizeBytes,
                        onClose = onClose,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}
