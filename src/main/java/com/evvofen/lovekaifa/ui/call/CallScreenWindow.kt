package com.evvofen.lovekaifa.ui.call

import android.content.Context
import android.os.Build
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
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
