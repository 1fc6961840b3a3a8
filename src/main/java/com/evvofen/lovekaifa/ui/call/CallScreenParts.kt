package com.evvofen.lovekaifa.ui.call

import android.content.Context
import android.os.Build
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/** The call screens' window: edge to edge, kept on, shown over the lock screen and turning the screen on. */
internal fun ComponentActivity.setUpCallWindow() {
    // 端到端沉浸式：内容铺满状态栏/刘海。
    enableEdgeToEdge()
    WindowCompat.setDecorFitsSystemWindows(window, false)
    // 通过 WindowFlags 常量保持常亮 + 息屏显示
    @Suppress("DEPRECATION")
    window.addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
    )
    window.statusBarColor = android.graphics.Color.TRANSPARENT
    window.navigationBarColor = android.graphics.Color.TRANSPARENT
    WindowInsetsControllerCompat(window, window.decorView).apply {
        // Status bar icons stay light-coloured over the transparent bar.
        isAppearanceLightStatusBars = false
    }
    // Same behaviour as the window flags above, set again through the activity methods.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
    }
}

/**
 * A renderer filling its parent, set up on [egl] for a call's video; the local preview ([mirror])
 * is mirrored. A setup failure goes to [onInitFailure]; the renderer is returned all the same.
 */
internal fun callRenderer(
    ctx: Context,
    egl: EglBase.Context,
    mirror: Boolean,
    onInitFailure: (Throwable) -> Unit = {},
): SurfaceViewRenderer = SurfaceViewRenderer(ctx).apply {
    layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    )
    runCatching {
        init(egl, null)
        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        setEnableHardwareScaler(true)
        setMirror(mirror)
        // Puts the local preview's surface above the full-screen remote surface;
        // without it the small view can be hidden behind the other SurfaceView.
        if (mirror) setZOrderMediaOverlay(true)
    }.onFailure(onInitFailure)
}

/** The round face of a call screen's button: a white [icon] (described by [label]) on [bg], with no ripple. */
@Composable
internal fun CallCircle(icon: ImageVector, label: String, bg: Color, size: Dp, iconSize: Dp, onClick: () -> Unit) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(bg)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, tint = Color.White, modifier = Modifier.size(iconSize))
    }
}
