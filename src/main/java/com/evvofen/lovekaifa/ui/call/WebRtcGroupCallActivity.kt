/*
 * Hosts the group WebRTC call screen in its own activity, drawn with Compose from
 * WebRtcGroupCallManager's ui state. GroupCallScreen splits participants into joined and invited
 * lists. While ringing it shows an invitation pane; otherwise it shows a grid of tiles with the
 * local user first, then joined peers, then invited peers marked as calling. Like the one-to-one
 * screen, it polls until the manager's EGL context exists before drawing video, ticks a timer
 * while in the call, and finishes the activity after the call ends or disappears. Buttons call the
 * manager directly; the host ends the call and others leave it.
 */
package com.evvofen.lovekaifa.ui.call

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evvofen.lovekaifa.core.WebRtcGroupCallManager
import com.evvofen.lovekaifa.core.WebRtcGroupCallManager.Phase
import com.evvofen.lovekaifa.ui.components.RoleAvatar
import com.evvofen.lovekaifa.ui.theme.LoveKaifaTheme
import kotlinx.coroutines.delay

/**
 * WebRTC 群组音视频 —— 独立全屏 Activity。
 * 结束通话委托 [com.evvofen.lovekaifa.core.WebRtcGroupCallManager]，本类只做全屏 UI。
 */
class WebRtcGroupCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUpCallWindow()
        setContent {
            LoveKaifaTheme {
                GroupCallScreen(onFinish = {
                    WebRtcGroupCallManager.clearEnded()
                    finish()
                })
            }
        }
    }
}

@Composable
internal fun GroupCallScreen(onFinish: () -> Unit) {
    // Kept as a State object rather than delegated, so every state.value read inside effects and
    // lambdas returns the latest snapshot.
    val state = WebRtcGroupCallManager.uiState.collectAsState()
    val context = LocalContext.current
    var tickSec by remember { mutableLongStateOf(0L) }
    // Starts true when media is already running, so tiles can show video without waiting for the
    // poll.
    var mediaReady by remember { mutableStateOf(WebRtcGroupCallManager.isMediaStarted()) }

    // Restarted on each phase change. In InCall or Outgoing it checks every 50 ms for the EGL
    // context and marks media ready once it exists. Ended closes the screen after 900 ms, and Idle
    // with no call id closes it at once.
    LaunchedEffect(state.value.phase) {
        while (state.value.phase == Phase.InCall || state.value.phase == Phase.Outgoing) {
            if (WebRtcGroupCallManager.eglContext() != null) {
                mediaReady = true
                break
            }
            delay(50)
        }
        if (state.value.phase == Phase.Ended) {
            delay(900)
            onFinish()
        }
        if (state.value.phase == Phase.Idle && state.value.callId == null) {
            onFinish()
        }
    }

    // While InCall with a connect time, refreshes whole elapsed seconds every 500 ms; a connect
    // 125 000 ms ago gives 125, shown as 02:05.
    LaunchedEffect(state.value.phase, state.value.connectedAtMs) {
        while (state.value.phase == Phase.InCall && state.value.connectedAtMs != null) {
            tickSec = (System.currentTimeMillis() - state.value.connectedAtMs!!) / 1000L
            delay(500)
        }
    }

    // Status comparisons ignore case, so "Joined" also matches. The self entry counts as joined
    // whatever its status is, and invited excludes self, so the local user never appears as a
    // waiting tile.
    val joined = state.value.participants.filter { it.status.equals("joined", true) || it.isSelf }
    val invited = state.value.participants.filter { it.status.equals("invited", true) && !it.isSelf }

    Box(Modifier.fillMaxSize().background(Color(0xFF0B0B0F))) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val title = when (state.value.phase) {
                Phase.Incoming -> "群通话邀请"
                Phase.Outgoing -> "正在呼叫群成员…"
                Phase.InCall -> if (state.value.isVideo) "群视频通话" else "群语音通话"
                Phase.Ended -> "通话已结束"
                else -> "群通话"
            }
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // Passes the list sizes in, so the status line shows how many have joined or are still
            // invited.
            Text(
                groupStatusText(state.value, tickSec, joined.size, invited.size),
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 13.sp,
            )
            state.value.error?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Color(0xFFF87171), fontSize = 12.sp)
            }
            Spacer(Modifier.height(16.dp))

            // Incoming replaces the grid with the invitation pane. Every other phase, Ended and
            // Idle included, shows the tile grid.
            when (state.value.phase) {
                Phase.Incoming -> {
                    IncomingPane(state = state.value, modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth())
                }
                else -> {
                    val tiles = mutableListOf<Tile>()
                    // The local tile always comes first, with the fixed id "self" and a fixed
                    // name, and does not depend on the participant list.
                    tiles += Tile("self", "我", null, null, isLocal = true, status = "joined", waiting = false)
                    // Self is filtered out here because the fixed local tile already stands for
                    // it.
                    joined.filter { !it.isSelf }.forEach {
                        tiles += Tile(it.userId, it.name ?: it.userId, it.avatar, it.role, isLocal = false, status = it.status, waiting = false, mediaConnected = it.mediaConnected)
                    }
                    // Invited peers are listed only while calling out or in the call, as waiting
                    // tiles after the joined ones.
                    if (state.value.phase == Phase.Outgoing || state.value.phase == Phase.InCall) {
                        invited.forEach {
                            tiles += Tile(it.userId, it.name ?: it.userId, it.avatar, it.role, isLocal = false, status = it.status, waiting = true)
                        }
                    }
                    // More tiles give more columns: 1 tile uses 1 column, 2–4 tiles use 2 (four
                    // tiles form a 2×2 grid), and 5 or more use 3, so 7 tiles fill three rows.
                    val cols = when {
                        tiles.size <= 1 -> 1
                        tiles.size <= 4 -> 2
                        else -> 3
                    }
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(cols),
                        modifier = Modifier.weight(1f).fillMaxWidth().testTag("group_call_grid"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items are keyed by tile id, so a tile keeps its composition and renderer
                        // when others join or leave ahead of it.
                        items(tiles.size, key = { tiles[it].id }) { idx ->
                            val tile = tiles[idx]
                            // Video is considered only for a video call in InCall; during Outgoing
                            // every tile shows an avatar.
                            val showVideo = state.value.isVideo && state.value.phase == Phase.InCall
                            ParticipantTile(tile = tile, showVideo = showVideo, mediaReady = mediaReady, index = idx)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            when (state.value.phase) {
                Phase.Incoming -> {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        CircleBtn(Icons.Default.CallEnd, "拒绝", Color(0xFFEF4444)) { WebRtcGroupCallManager.reject() }
                        CircleBtn(Icons.Default.Call, "加入", Color(0xFF22C55E)) { WebRtcGroupCallManager.join(context) }
                    }
                }
                Phase.Outgoing, Phase.InCall -> {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        CircleBtn(
                            if (state.value.micEnabled) Icons.Default.Mic else Icons.Default.MicOff,
                            if (state.value.micEnabled) "静音" else "取消静音",
                            Color(0xFF2A2A32),
                        ) { WebRtcGroupCallManager.toggleMic() }
                        if (state.value.isVideo) {
                            CircleBtn(
                                if (state.value.cameraEnabled) Icons.Default.Videocam else Icons.Default.VideocamOff,
                                "摄像头",
                                Color(0xFF2A2A32),
                            ) { WebRtcGroupCallManager.toggleCamera() }
                            CircleBtn(Icons.Default.Cameraswitch, "翻转", Color(0xFF2A2A32)) {
                                WebRtcGroupCallManager.switchCamera()
                            }
                        } else {
                            CircleBtn(
                                Icons.AutoMirrored.Filled.VolumeUp,
                                if (state.value.speakerOn) "扬声器" else "听筒",
                                if (state.value.speakerOn) Color(0xFF3B82F6) else Color(0xFF2A2A32),
                            ) { WebRtcGroupCallManager.setSpeaker(!state.value.speakerOn) }
                        }
                        // The host's red button calls end() and everyone else's calls leave(); the
                        // label changes to match.
                        if (state.value.isHost) {
                            CircleBtn(Icons.Default.CallEnd, "结束", Color(0xFFEF4444)) { WebRtcGroupCallManager.end() }
                        } else {
                            CircleBtn(Icons.Default.CallEnd, "离开", Color(0xFFEF4444)) { WebRtcGroupCallManager.leave() }
                        }
                    }
                }
                else -> {}
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun IncomingPane(
    state: WebRtcGroupCallManager.UiState,
    modifier: Modifier = Modifier,
) {
    // Avatar and role come from the participant flagged as host. When none is flagged, the avatar
    // falls back to the first participant's avatar. The displayed name always comes from hostName.
    Column(modifier.padding(top = 48.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        val host = state.participants.find { it.isHost }
        RoleAvatar(
            avatarUrl = host?.avatar ?: state.participants.firstOrNull()?.avatar,
            role = host?.role,
            nickname = state.hostName,
            size = 96.dp,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            state.hostName?.takeIf { it.isNotBlank() } ?: "群成员",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (state.isVideo) "邀请你加入群视频通话" else "邀请你加入群语音通话",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 14.sp,
        )
        // The weighted spacer takes the remaining height, keeping the invitation content near the
        // top.
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun ParticipantTile(
    tile: Tile,
    showVideo: Boolean,
    mediaReady: Boolean,
    index: Int,
) {
    // Tiles are 3:4 portrait (width over height 0.75), so a 100 dp wide tile is about 133 dp tall.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF1A1A22)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Video is drawn only when the call is a video call in InCall, media is ready, and the
        // tile is not waiting and is either local or has status joined.
        val canShowMesh = showVideo && mediaReady && !tile.waiting &&
            (tile.isLocal || tile.status.equals("joined", true))
        if (canShowMesh) {
            if (tile.isLocal) {
                MeshVideoSurface(
                    local = true,
                    peerId = null,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Keying on id and grid index rebuilds the remote renderer when the tile moves to
                // another position, so a fresh renderer is attached for that peer.
                key(tile.id, index) {
                    MeshVideoSurface(
                        local = false,
                        peerId = tile.id,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                RoleAvatar(avatarUrl = tile.avatar, role = tile.role, nickname = tile.name, size = 56.dp)
            }
        }
        // A translucent strip at the bottom carries the name, cut to one line with an ellipsis.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Color(0x99000000))
                .padding(horizontal = 8.dp, vertical = 6.dp),
        ) {
            Text(
                tile.name,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only invited peers are marked as waiting, so only their tiles get the calling line.
            if (tile.waiting) {
                Text("呼叫中…", color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp)
            }
        }
    }
}

@Composable
private fun MeshVideoSurface(
    local: Boolean,
    peerId: String?,
    modifier: Modifier = Modifier,
) {
    // Without an EGL context, a dark placeholder fills the tile until a later recomposition finds
    // one.
    val egl = WebRtcGroupCallManager.eglContext()
    if (egl == null) {
        Box(modifier.background(Color(0xFF1A1A1F)))
        return
    }
    // Any change of local or remote, peer id or EGL context replaces the renderer.
    key(local, peerId, egl) {
        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                callRenderer(ctx, egl, mirror = local).apply {
                    if (local) {
                        WebRtcGroupCallManager.attachLocalRenderer(this)
                    } else if (!peerId.isNullOrBlank()) {
                        WebRtcGroupCallManager.attachRemoteRenderer(peerId, this)
                    }
                }
            },
            onRelease = { view ->
                runCatching { view.release() }
            },
        )
    }
}

/**
 * Unlike the one-to-one button, this always shows the caption. onClick comes last, so callers can
 * pass it as a trailing lambda.
 */
@Composable
private fun CircleBtn(
    icon: ImageVector,
    label: String,
    bg: Color,
    size: Dp = 56.dp,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CallCircle(icon, label, bg, size, iconSize = 24.dp, onClick)
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp)
    }
}

/**
 * Builds the grey line under the title from the phase and the counts that GroupCallScreen passes
 * in.
 */
private fun groupStatusText(
    state: WebRtcGroupCallManager.UiState,
    tickSec: Long,
    joined: Int,
    invited: Int,
): String {
    return when (state.phase) {
        Phase.Incoming -> if (state.isVideo) "邀请你加入群视频" else "邀请你加入群语音"
        // Counts only invited peers other than self; with none left it shows a generic waiting
        // text.
        Phase.Outgoing -> if (invited > 0) "等待 $invited 人加入…" else "等待成员加入…"
        Phase.InCall -> {
            val m = tickSec / 60
            val s = tickSec % 60
            "${joined.coerceAtLeast(1)} 人在会 · %02d:%02d".format(m, s)
        }
        // An error reported by the manager replaces the default ended text.
        Phase.Ended -> state.error ?: "已结束"
        else -> ""
    }
}

/**
 * Row model for the grid, built fresh on each composition in GroupCallScreen. waiting marks
 * invited peers, and their tiles never show video.
 */
private data class Tile(
    val id: String,
    val name: String,
    val avatar: String?,
    val role: String?,
    val isLocal: Boolean,
    val status: String,
    val waiting: Boolean,
    val mediaConnected: Boolean = false,
)
