/*
 * Hosts the one-to-one WebRTC call screen in its own activity and draws it with Compose from
 * WebRtcCallManager's ui state. The activity owns only the PiP flag. If the user leaves while the
 * call is accepted, connecting or connected, it enters picture-in-picture, and the mode callback
 * feeds inPipState so the screen switches to its compact layout. WebRtcCallScreen polls until the
 * manager's EGL context exists before showing video. It ticks a timer while connected and closes
 * the activity through onFinish once the call has ended or no call remains. Buttons call the
 * manager directly, and VideoSurface attaches its renderers to the manager.
 */
package com.evvofen.lovekaifa.ui.call

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvofen.lovekaifa.core.WebRtcCallManager
import com.evvofen.lovekaifa.ui.components.RoleAvatar
import com.evvofen.lovekaifa.ui.theme.LoveKaifaTheme
import kotlinx.coroutines.delay

/**
 * WebRTC 音视频通话 —— 独立全屏 Activity（锁屏时也可显示并点亮屏幕）。
 * 结束通话委托 [com.evvofen.lovekaifa.core.WebRtcCallManager]，本类只负责：
 *  - 端到端沉浸式全屏 + 常亮/锁屏显示/点亮屏幕；
 *  - Android 8+ PiP：通话进行中离开页面时进入画中画。
 */
class WebRtcCallActivity : ComponentActivity() {

    /**
     * Compose state, so writing it from the PiP callback recomposes the screen into or out of its
     * compact layout.
     */
    private val inPipState = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpCallWindow()
        setContent {
            LoveKaifaTheme {
                WebRtcCallScreen(
                    isCompact = inPipState.value,
                    onMinimize = { enterPipMode() },
                    onFinish = {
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
        // Reads the current snapshot directly because this runs outside composition. Incoming,
        // Outgoing, Ended and Idle leave the activity without entering PiP.
        val ui = WebRtcCallManager.uiState.value
        val active = ui.phase == WebRtcCallManager.Phase.Connected ||
            ui.phase == WebRtcCallManager.Phase.Connecting ||
            ui.phase == WebRtcCallManager.Phase.Accepted
        if (!active) return   // 未接通/已结束等状态不弹 PiP
        enterPipMode()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Leaving PiP sets this back to false, which restores the full layout.
        inPipState.value = isInPictureInPictureMode
    }

    private fun enterPipMode() {
        // PictureInPictureParams needs API 26, so older devices simply stay full screen. The
        // second check makes a repeat call a no-op, which matters because both the minimize button
        // and onUserLeaveHint route here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (isInPictureInPictureMode) return
        val isVideo = WebRtcCallManager.uiState.value.isVideo
        // Video calls ask for a portrait 9:16 window; voice calls ask for a square one that fits
        // the avatar.
        val ratio = if (isVideo) Rational(9, 16) else Rational(1, 1)
        val builder = PictureInPictureParams.Builder().setAspectRatio(ratio)
        // Seamless resize and the auto-enter flag exist only from API 31. Auto-enter stays off
        // because onUserLeaveHint enters PiP itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSeamlessResizeEnabled(/* enabled = */ true)
            builder.setAutoEnterEnabled(/* enabled = */ false)
        }
        // Any exception from the system call is dropped, and the activity stays as it was.
        runCatching { enterPictureInPictureMode(builder.build()) }
    }
}

/**
 * 通话界面：compact 时仅显示视频或头像，否则为完整 UI
 */
@Composable
fun WebRtcCallScreen(
    isCompact: Boolean,
    onMinimize: () -> Unit,
    onFinish: () -> Unit,
) {
    // Each new manager state, whether phase, mute flags or peer data, recomposes the whole screen.
    val ui by WebRtcCallManager.uiState.collectAsState()
    val context = LocalContext.current
    var callSeconds by remember { mutableLongStateOf(0L) }
    // Starts true when media is already running as the screen is created, so video can show
    // without waiting for the poll below.
    var mediaReady by remember { mutableStateOf(WebRtcCallManager.isMediaStarted()) }

    // Keyed on phase, so each phase change cancels and restarts this effect. In Accepted,
    // Connecting and Connected it checks every 50 ms until the EGL context exists, then sets
    // mediaReady; VideoSurface cannot build renderers without that context.
    LaunchedEffect(ui.phase) {
        // 轮询等待 eglContext 就绪
        while (ui.phase in listOf(
                WebRtcCallManager.Phase.Accepted,
                WebRtcCallManager.Phase.Connecting,
                WebRtcCallManager.Phase.Connected,
            )) {
            if (WebRtcCallManager.eglContext() != null) {
                mediaReady = true
                break
            }
            delay(50)
        }
        // Ended 时延迟关闭
        if (ui.phase == WebRtcCallManager.Phase.Ended) {
            // The 900 ms pause keeps the ended status text on screen before the activity closes.
            delay(900)
            onFinish()
        }
        // Idle 且没有 callId 时直接关闭
        if (ui.phase == WebRtcCallManager.Phase.Idle && ui.callId == null) {
            // Idle with no call id means there is no call left to show, so the screen closes at
            // once.
            onFinish()
        }
    }

    // Restarts whenever the phase or the connect time changes. While connected it recomputes whole
    // elapsed seconds from the wall clock every 500 ms; a connectedAtMs 65 000 ms in the past
    // gives 65, shown as 1:05.
    LaunchedEffect(ui.phase, ui.connectedAtMs) {
        while (ui.phase == WebRtcCallManager.Phase.Connected && ui.connectedAtMs != null) {
            callSeconds = (System.currentTimeMillis() - ui.connectedAtMs!!) / 1000
            delay(500)
        }
    }

    // Video requires a video call, a ready EGL context and a phase in which media runs. Outgoing
    // and Incoming fall back to the avatar.
    val showVideo = ui.isVideo && mediaReady &&
            (ui.phase == WebRtcCallManager.Phase.Accepted ||
             ui.phase == WebRtcCallManager.Phase.Connecting ||
             ui.phase == WebRtcCallManager.Phase.Connected)

    // In PiP only the remote video or a large avatar is drawn, and the function returns before
    // building the full layout.
    if (isCompact) {
        // ── 浮窗 compact UI ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0B0B0F)),
            contentAlignment = Alignment.Center
        ) {
            if (showVideo) {
                VideoSurface(mirror = false, modifier = Modifier.fillMaxSize())
            } else {
                BoxWithConstraints(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The avatar takes 92% of the shorter side; a 200×300 dp window gives an
                    // avatar of about 184 dp.
                    val avatarSize = minOf(maxWidth, maxHeight) * 0.92f
                    RoleAvatar(
                        avatarUrl = ui.peerAvatar,
                        role = ui.peerRole,
                        nickname = ui.peerName,
                        size = avatarSize
                    )
                }
            }
        }
        return
    }
    // ── 全屏 UI ──
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0B0F)),
        contentAlignment = Alignment.TopStart
    ) {
        if (showVideo) {
            // Remote video fills the background, and the mirrored local preview sits as a 110×160
            // dp inset below the status bar at the top end.
            VideoSurface(mirror = false, modifier = Modifier.fillMaxSize())
            VideoSurface(
                mirror = true,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(16.dp)
                    .size(110.dp, 160.dp)
                    .clip(RoundedCornerShape(12.dp))
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 右上角悬浮窗按钮
            if (ui.phase in listOf(
                    WebRtcCallManager.Phase.Accepted,
                    WebRtcCallManager.Phase.Connecting,
                    WebRtcCallManager.Phase.Connected,
                    WebRtcCallManager.Phase.Outgoing,
                )
            ) {
                // The minimize row is shown in Accepted, Connecting, Connected and Outgoing. Other
                // phases get a 48 dp spacer, the same height as the button, so the content below
                // does not jump.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // The button appears only where enterPipMode can act (API 26+); below that the
                    // row stays empty.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        CallCircleBtn(
                            Icons.Default.PictureInPictureAlt, "悬浮窗",
                            Color(0xFF2A2A32), onMinimize, size = 48.dp, iconSize = 22.dp,
                        )
                    }
                }
            } else {
                Spacer(Modifier.height(48.dp))
            }

            // Shows a large avatar and name while ringing, or for a voice call. During an accepted
            // video call only a small name line sits over the video.
            if (!ui.isVideo || ui.phase == WebRtcCallManager.Phase.Outgoing || ui.phase == WebRtcCallManager.Phase.Incoming) {
                Spacer(Modifier.height(24.dp))
                RoleAvatar(
                    avatarUrl = ui.peerAvatar,
                    role = ui.peerRole,
                    nickname = ui.peerName,
                    size = 96.dp
                )
                Spacer(Modifier.height(16.dp))
                // A blank or missing peer name falls back to a generic label.
                Text(
                    text = ui.peerName?.takeIf { it.isNotBlank() } ?: "通话",
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold
                )
            } else {
                Text(
                    text = ui.peerName?.takeIf { it.isNotBlank() } ?: "通话中",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(Modifier.height(8.dp))
            Text(
                text = statusText(ui, callSeconds),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp
            )
            // The red error line is added only when the manager reports an error.
            ui.error?.let { err ->
                Spacer(Modifier.height(8.dp))
                Text(err, color = Color(0xFFF87171), fontSize = 13.sp)
            }

            // This weighted spacer takes the free height and pushes the buttons to the bottom.
            Spacer(Modifier.weight(1f))

            // Ended and Idle show no buttons, only the status text.
            when (ui.phase) {
                WebRtcCallManager.Phase.Incoming -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        CallCircleBtn(Icons.Default.CallEnd, "拒绝", Color(0xFFEF4444),
                            { WebRtcCallManager.reject() })
                        CallCircleBtn(Icons.Default.Call, "接听", Color(0xFF22C55E),
                            { WebRtcCallManager.accept(context) })
                    }
                }
                WebRtcCallManager.Phase.Outgoing -> {
                    CallCircleBtn(Icons.Default.CallEnd, "取消", Color(0xFFEF4444),
                        { WebRtcCallManager.cancel() })
                }
                WebRtcCallManager.Phase.Accepted,
                WebRtcCallManager.Phase.Connecting,
                WebRtcCallManager.Phase.Connected -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The label names the action a tap performs, so it reads mute while the
                        // mic is on.
                        CallCircleBtn(
                            if (ui.micEnabled) Icons.Default.Mic else Icons.Default.MicOff,
                            if (ui.micEnabled) "静音" else "取消静音",
                            Color(0xFF2A2A32), { WebRtcCallManager.toggleMic() }
                        )
                        if (ui.isVideo) {
                            CallCircleBtn(
                                if (ui.cameraEnabled) Icons.Default.Videocam else Icons.Default.VideocamOff,
                                "摄像头", Color(0xFF2A2A32), { WebRtcCallManager.toggleCamera() }
                            )
                            CallCircleBtn(Icons.Default.Cameraswitch, "翻转", Color(0xFF2A2A32),
                                { WebRtcCallManager.switchCamera() })
                        } else {
                            // Voice calls get a speaker toggle instead of camera controls. It
                            // passes the inverse of the current flag, and the blue background
                            // marks the speaker as on.
                            CallCircleBtn(Icons.AutoMirrored.Filled.VolumeUp,
                                if (ui.speakerOn) "扬声器" else "听筒",
                                if (ui.speakerOn) Color(0xFF3B82F6) else Color(0xFF2A2A32),
                                { WebRtcCallManager.setSpeaker(!ui.speakerOn) }
                            )
                        }
                        CallCircleBtn(Icons.Default.CallEnd, "挂断", Color(0xFFEF4444),
                            { WebRtcCallManager.hangup() })
                    }
                }
                else -> {}
            }

            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * VideoSurface：用 AndroidView 包裹 SurfaceViewRenderer。
 *
 * mirror 或 eglContext 变化时重新创建 renderer 并 init/attach。
 */
@Composable
private fun VideoSurface(mirror: Boolean, modifier: Modifier = Modifier) {
    // Reads the EGL context during composition. Without one, a dark placeholder takes the slot
    // until the parent recomposes, for example when mediaReady flips.
    val eglCtx = WebRtcCallManager.eglContext()
    if (eglCtx == null) {
        Box(modifier.background(Color(0xFF1A1A1F)))
        return
    }
    // key discards the AndroidView and builds a new renderer whenever mirror or the EGL context
    // changes, because each renderer is created against one context.
    key(mirror, eglCtx) {
        // The factory passes callRenderer a callback that logs init failures tagged local or
        // remote. It then attaches the view to the manager: as local preview when mirrored,
        // otherwise as remote output. onRelease frees the renderer when it leaves composition and
        // ignores any error from that.
        AndroidView(
            factory = { ctx ->
                callRenderer(ctx, eglCtx, mirror) {
                    Log.e("WebRtcUI", "init ${if (mirror) "local" else "remote"}: ${it.message}")
                }.apply {
                    if (mirror) WebRtcCallManager.attachRenderers(local = this)
                    else WebRtcCallManager.attachRenderers(remote = this)
                }
            },
            modifier = modifier,
            onRelease = { runCatching { it.release() } }
        )
    }
}

/**
 * Wraps CallCircle with a caption. Captions appear only for buttons at least 56 dp wide, so the 48
 * dp minimize button stays unlabelled while the 64 dp default buttons are labelled.
 */
@Composable
private fun CallCircleBtn(
    icon: ImageVector,
    label: String,
    bgColor: Color,
    onClick: () -> Unit,
    size: Dp = 64.dp,
    iconSize: Dp = 28.dp,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CallCircle(icon, label, bgColor, size, iconSize, onClick)
        if (label.isNotBlank() && size >= 56.dp) {
            Spacer(Modifier.height(8.dp))
            Text(label, color = Color.White.copy(0.75f), fontSize = 12.sp)
        }
    }
}

/**
 * The when has no else and names seven phases, so the Phase type must be covered by these
 * branches. Connected shows the timer, and Ended prefers the manager's error over the default
 * text.
 */
private fun statusText(ui: WebRtcCallManager.UiState, seconds: Long): String = when (ui.phase) {
    WebRtcCallManager.Phase.Incoming -> if (ui.isVideo) "邀请你视频通话" else "邀请你语音通话"
    WebRtcCallManager.Phase.Outgoing -> if (ui.isVideo) "正在等待对方接受视频邀请…" else "正在等待对方接受语音邀请…"
    WebRtcCallManager.Phase.Accepted -> "已接听，正在建立连接…"
    WebRtcCallManager.Phase.Connecting -> "正在连接…"
    WebRtcCallManager.Phase.Connected -> formatDuration(seconds)
    WebRtcCallManager.Phase.Ended -> ui.error ?: "通话已结束"
    WebRtcCallManager.Phase.Idle -> ""
}

/**
 * Minutes are never folded into hours, so 3725 s shows as 62:05; negative input clamps to 0:00.
 */
private fun formatDuration(sec: Long): String {
    val s = sec.coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
