/*
 * Draws the send-state indicators for outgoing chat messages and tells remote media URLs apart
 * from local ones. For media bubbles, OutboundMediaOverlay covers the whole parent box with a dim
 * layer that holds a progress ring while sending, or a tappable retry badge after a failure. For
 * text bubbles, OutboundTextStatus shows a small spinner or retry icon instead. Both take a
 * nullable status, draw nothing when it is null, and only call back through onRetry.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

import com.evvofen.lovekaifa.core.MediaUrl

/**
 * Must be called inside a Box, because matchParentSize makes the dim layer cover exactly the media
 * it decorates.
 */
@Composable
internal fun BoxScope.OutboundMediaOverlay(
    status: OutboundSendStatus?,
    uploadProgress: Float?,
    onRetry: () -> Unit
) {
    when (status) {
        OutboundSendStatus.Sending -> {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black.copy(alpha = 0.38f)),
                contentAlignment = Alignment.Center
            ) {
                // Clamps out-of-range values before the threshold check: 1.3 becomes 1.0 and shows
                // the spinner, while -0.2 becomes 0 and shows an empty determinate ring.
                val progress = uploadProgress?.coerceIn(0f, 1f)
                val ringColor = Color.White
                val track = Color.White.copy(alpha = 0.28f)
                val stroke = 3f.dp
                val size = 36.dp
                // Nearly finished or unknown progress falls back to the indeterminate spinner
                if (progress != null && progress < 0.99f) {
                    // The lambda form reads the clamped local value, so the ring never gets a
                    // value outside 0 to 1.
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(size),
                        color = ringColor,
                        strokeWidth = stroke,
                        trackColor = track,
                        strokeCap = StrokeCap.Round
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(size),
                        color = ringColor,
                        strokeWidth = stroke,
                        trackColor = track,
                        strokeCap = StrokeCap.Round
                    )
                }
            }
        }
        OutboundSendStatus.Failed -> {
            // The whole dimmed area, not just the badge, is the tap target for onRetry. indication
            // = null removes the ripple on the translucent layer.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onRetry
                    ),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.92f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Outlined.Refresh,
                        contentDescription = "重新发送",
                        tint = Color(0xFFEF4444),
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
        }
        // With no status the media is left uncovered.
        null -> Unit
    }
}

@Composable
internal fun OutboundTextStatus(
    status: OutboundSendStatus?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    when (status) {
        OutboundSendStatus.Sending -> {
            // The caller's modifier comes first, so its placement or alignment applies before this
            // fixed padding and 14dp size.
            CircularProgressIndicator(
                modifier = modifier
                    .padding(horizontal = 4.dp)
                    .size(14.dp),
                color = Color(0xFFA3A3A3),
                strokeWidth = 1.8f.dp,
                strokeCap = StrokeCap.Round
            )
        }
        OutboundSendStatus.Failed -> {
            // Only the 20dp icon is clickable here, unlike the full-cover tap area of the media
            // overlay.
            Icon(
                Icons.Outlined.Refresh,
                contentDescription = "重新发送",
                tint = Color(0xFFEF4444),
                modifier = modifier
                    .size(20.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onRetry
                    )
            )
        }
        null -> Unit
    }
}

internal fun isRemoteMediaUrl(url: String?): Boolean {
    val u = url?.trim().orEmpty()
    if (u.isEmpty()) return false
    // The local-URI check runs before the prefix checks, so a string that is local is never
    // reported as remote, whatever its prefix.
    if (MediaUrl.isLocalUri(u)) return false
    return u.startsWith("http://", ignoreCase = true) ||
        u.startsWith("https://", ignoreCase = true) ||
        u.startsWith("uploads/") ||
        u.startsWith("/uploads/") ||
        u.startsWith("static/")
}
