package com.evvofen.lovekaifa.ui.call

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.EdgeToEdge
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.evvofen.lovekaifa.core.WebRtcGroupCallManager
import com.evvofen.lovekaifa.ui.theme.LoveKaifaTheme

/**
 * WebRTC 群组音视频 —— 独立全屏 Activity。
 * 结束通话委托 [com.evvofen.lovekaifa.core.WebRtcGroupCallManager]，本类只做全屏 UI。
 */
class WebRtcGroupCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 端到端沉浸式（同单聊）：内容铺满状态栏/刘海。
        EdgeToEdge.enable(this)
        // Same full-screen and lock-screen setup as the one-to-one call, but this activity has no
        // PiP handling.
        WindowCompat.setDecorFitsSystemWindows(window, false)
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
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        setContent {
            LoveKaifaTheme {
                // Closing clears the ended group call in the manager before the activity finishes.
                GroupCallScreen(onClose = {
                    WebRtcGroupCallManager.clearEnded()
                    finish()
                })
            }
        }
    }
}
