package com.evvofen.lovekaifa.ui.call

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.EdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.evvofen.lovekaifa.core.WebRtcCallManager
import com.evvofen.lovekaifa.ui.theme.LoveKaifaTheme

/**
 * WebRTC 音视频通话 —— 独立全屏 Activity（锁屏时也可显示并点亮屏幕）。
 * 结束通话委托 [com.evvofen.lovekaifa.core.WebRtcCallManager]，本类只负责：
 *  - 端到端沉浸式全屏 + 常亮/锁屏显示/点亮屏幕；
 *  - Android 8+ PiP：通话进行中离开页面时进入画中画。
 */
class WebRtcCallActivity : ComponentActivity() {

    /**
     * Compose state, so the screen recomposes with the PiP layout when the window mode changes.
     */
    private val inPipState = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 端到端沉浸式：内容铺满状态栏/刘海。
        EdgeToEdge.enable(this)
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
            isAppearanceLightStatusBars = false
        }
        // Same behaviour as the window flags above, set again through the activity methods.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        setContent {
            LoveKaifaTheme {
                WebRtcCallScreen(
                    inPip = inPipState.value,
                    onRequestPip = { enterPipMode() },
                    onClose = {
                        WebRtcCallManager.clearEnded()
                        finish()
                    },
                )
            }
        }
    }

    /** Home / 切到其他应用：进入 PiP（小窗悬浮），而非直接消失。 */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Only an in-progress call (Accepted, Connecting or Connected) enters PiP; other phases
        // leave the page normally.
        val ui = WebRtcCallManager.uiState.value
        val active = ui.phase == WebRtcCallManager.Phase.Connected ||
            ui.phase == WebRtcCallManager.Phase.Connecting ||
            ui.phase == WebRtcCallManager.Phase.Accepted
        if (!active) return   // 未接通/已结束等状态不弹 PiP
        enterPipMode()
    }

    /**
     * Keeps inPipState matched to the real window mode, including when the user expands or
     * dismisses the small window.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPipState.value = isInPictureInPictureMode
    }

    private fun enterPipMode() {
        // PictureInPictureParams needs API 26; on older versions nothing happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (isInPictureInPictureMode) return
        val isVideo = WebRtcCallManager.uiState.value.isVideo
        // Video uses a portrait 9:16 window, audio a 1:1 square.
        val ratio = if (isVideo) Rational(9, 16) else Rational(1, 1)
        val builder = PictureInPictureParams.Builder().setAspectRatio(ratio)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSeamlessResizeEnabled(/* enabled = */ true)
            // Entry is triggered only from onUserLeaveHint and onRequestPip, not automatically by
            // the system.
            builder.setAutoEnterEnabled(/* enabled = */ false)
        }
        // Entering PiP can throw when the activity or device does not allow it; the failure is
        // dropped and the call stays full screen.
        runCatching { enterPictureInPictureMode(builder.build()) }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
