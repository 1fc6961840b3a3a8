/*
 * Builds the chat's voice-message widgets: a playable bubble, a hold-to-record button with a
 * centred recording popup, and a switch between keyboard and voice input. VoiceBubble owns one
 * lazily built MediaPlayer per file path and drives it from taps. A 200 ms loop keeps the play
 * icon in step with the player. HoldToTalkButton shares its pressing, cancel-hint and auto-stop
 * state holders with holdToTalkGesture, while its own timer loop counts the held seconds and stops
 * the recorder at 180. VoiceRecordingHud and VoiceVolumeBars only draw that state.
 */
package com.evvofen.lovekaifa.ui.client

import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.evvofen.lovekaifa.core.clampVoiceDurationSec
import com.evvofen.lovekaifa.core.formatVoiceDurationLabel
import com.evvofen.lovekaifa.ui.theme.LoginColors
import kotlinx.coroutines.delay
import kotlin.math.sin

private const val TAG = "ChatVoice"

/**
 * HoldToTalkButton converts this to pixels with the current density and passes it to the gesture
 * handler as the upward drag threshold.
 */
private val VoiceCancelSlideUpDp = 64.dp

/**
 * Maps the clamped duration linearly onto a width, so d=1 gives minWidth and d=180 gives maxWidth.
 * For d=90, t=89/179≈0.497, so the width is 72+148×0.497≈145.6dp. coerceIn pins t to 0..1 whatever
 * the clamp returns.
 */
fun voiceBubbleWidth(durationSec: Int, minWidth: Dp = 72.dp, maxWidth: Dp = 220.dp): Dp {
    val d = clampVoiceDurationSec(durationSec)
    val t = ((d - 1) / 179f).coerceIn(0f, 1f)
    return minWidth + (maxWidth - minWidth) * t
}

/**
 * Tapping plays or pauses the file at filePath. For an outbound message with status Failed, a tap
 * calls onRetry instead, and while Sending taps are ignored. The player and playing flag are
 * remembered per filePath, so a new path starts from a clean, stopped state.
 */
@Composable
fun VoiceBubble(
    filePath: String?,
    durationSec: Int,
    isMine: Boolean,
    status: OutboundSendStatus? = null,
    progress: Float? = null,
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val duration = clampVoiceDurationSec(durationSec)
    val playingState = remember(filePath) { mutableStateOf(false) }
    var playing by playingState
    val playerState = remember(filePath) { mutableStateOf<MediaPlayer?>(null) }
    var player by playerState
    // Bumped every 200 ms while playing. The bare read inside the bubble content makes that scope
    // recompose on each tick.
    var progressClock by remember { mutableIntStateOf(0) }
    // Receives the state holders rather than their values, so when the path changes or the bubble
    // leaves composition it sees whichever player is stored at that moment.
    DisposableEffect(filePath) { VoiceBubbleDisposable(playerState, playingState) }
    // Restarts whenever playing or filePath changes. It polls the player every 200 ms and clears
    // playing once the player reports it has stopped, so the icon goes back to play even without a
    // listener firing.
    LaunchedEffect(playing, filePath) {
        if (!playing) return@LaunchedEffect
        while (playing) {
            delay(200L)
            progressClock++
            val p = player
            if (p != null && !p.isPlaying) {
                playing = false
                break
            }
        }
    }
    // Own bubbles are green and others white. The 4dp "tail" corner sits bottom-end for own
    // bubbles and bottom-start for others.
    val bubbleColor = if (isMine) Color(0xFF95EC69) else Color.White
    val bubbleShape = RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 16.dp,
        bottomStart = if (isMine) 16.dp else 4.dp,
        bottomEnd = if (isMine) 4.dp else 16.dp,
    )
    val width = voiceBubbleWidth(duration)
    val isSending = status == OutboundSendStatus.Sending
    // Order matters: the status gate runs first, then the path check, then pause or start. A
    // failed message is therefore never played.
    fun togglePlay() {
        when (status) {
            OutboundSendStatus.Failed -> {
                onRetry()
                return
            }
            OutboundSendStatus.Sending -> return
            else -> Unit
        }
        // A null, empty or whitespace-only path makes the tap do nothing.
        val path = filePath?.trim().orEmpty()
        if (path.isBlank()) return
        // Pausing keeps the player, so the next tap reuses it and start() resumes from the paused
        // position.
        if (playing) {
            try {
                player?.pause()
            } catch (_: Throwable) {
            }
            playing = false
            return
        }
        try {
            // An existing player is reused. Otherwise a new one is built and prepared
            // synchronously before the first start.
            val p = player ?: MediaPlayer().also { mp ->
                // Stored at once, so a failed set-up below is released by the catch.
                player = mp
                mp.setDataSource(context, Uri.parse(path))
                // Rewinding to 0 on completion makes the next tap replay from the beginning with
                // the same player.
                mp.setOnCompletionListener {
                    playing = false
                    mp.seekTo(0)
                }
                mp.setOnErrorListener { _, _, _ ->
                    playing = false
                    // A player in its error state can't play again: it is dropped, so the next
                    // tap builds a fresh one. Returning true marks the error as handled, so
                    // MediaPlayer does not also call the completion listener.
                    mp.release()
                    if (player === mp) player = null
                    true
                }
                mp.prepare()
            }
            player = p
            p.start()
            playing = true
        } catch (e: Exception) {
            Log.e(TAG, "play failed: ${e.message}", e)
            try {
                player?.release()
            } catch (_: Throwable) {
            }
            player = null
            playing = false
        }
    }
    Row(
        modifier = modifier,
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The send-status indicator appears only for own messages that carry a status, and it sits
        // to the left of the bubble.
        if (isMine && status != null) {
            OutboundTextStatus(status, onRetry)
            Spacer(modifier = Modifier.width(4.dp))
        }
        // The whole bubble is the tap target, with no ripple, because indication is null.
        Box(
            modifier = Modifier
                .width(width)
                .height(40.dp)
                .clip(bubbleShape)
                .background(bubbleColor)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { togglePlay() }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Row(
                modifier = Modifier.align(if (isMine) Alignment.CenterEnd else Alignment.CenterStart),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The play/pause icon leads for others' messages and trails the label for own
                // ones.
                if (!isMine) {
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (playing) "暂停" else "播放",
                        modifier = Modifier.size(22.dp),
                        tint = Color(0xFF1A1A1A),
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                }
                if (isSending) {
                    // A missing progress value counts as 0, and out-of-range values are clamped to
                    // 0..1.
                    val frac = (progress ?: 0f).coerceIn(0f, 1f)
                    CircularProgressIndicator(
                        progress = { frac },
                        modifier = Modifier.size(14.dp),
                        color = Color(0xFF2563EB),
                        strokeWidth = 2.dp,
                        trackColor = Color(0x332563EB),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                // Read only to subscribe this scope to the 200 ms ticks.
                @Suppress("UNUSED_EXPRESSION")
                progressClock
                Text(
                    text = formatVoiceDurationLabel(duration),
                    color = Color(0xFF1A1A1A),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                if (isMine) {
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (playing) "暂停" else "播放",
                        modifier = Modifier.size(22.dp),
                        tint = Color(0xFF1A1A1A),
                    )
                }
            }
        }
    }
}

/**
 * Records while the button is held. The gesture handler works through the shared state holders,
 * and this composable shows a centred HUD while pressing. The timer stops the recording at 180 s
 * by itself. Taps do nothing while enabled is false.
 */
@Composable
fun HoldToTalkButton(
    enabled: Boolean,
    onRecorded: (VoiceRecordResult) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val cancelSlideUpPx = with(density) { VoiceCancelSlideUpDp.toPx() }
    // One recorder for the button's lifetime in composition, which RecorderDisposable receives on
    // disposal.
    val recorder = remember { VoiceRecorder(context) }
    val pressingState = remember { mutableStateOf(false) }
    var pressing by pressingState
    val cancelHintState = remember { mutableStateOf(false) }
    var cancelHint by cancelHintState
    /** 达到时长上限时已由计时器调用 [VoiceRecorder.stop]。 */
    val autoStopped = remember { mutableStateOf(false) }

    var recordElapsedSec by remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) { RecorderDisposable(recorder) }
    // Restarts on every change of pressing, and releasing resets the counter to 0. While held, it
    // computes whole seconds from elapsedRealtime, a clock unaffected by wall-clock changes, and
    // caps the value at 180. For example, 2.7 s held shows 2.
    LaunchedEffect(pressing) {
        if (!pressing) {
            recordElapsedSec = 0
            return@LaunchedEffect
        }
        val startMs = SystemClock.elapsedRealtime()
        while (pressing) {
            recordElapsedSec =
                ((SystemClock.elapsedRealtime() - startMs) / 1000L).toInt().coerceAtMost(180)
            // At the cap the timer stops the recorder itself and marks autoStopped for the gesture
            // handler. It then clears pressing, which ends this loop and removes the popup. A null
            // result delivers nothing to onRecorded.
            if (recordElapsedSec >= 180) {
                autoStopped.value = true
                val result = recorder.stop(onError)
                pressing = false
                cancelHint = false
                if (result != null) onRecorded(result)
                break
            }
            // A 100 ms step keeps the seconds label within a tenth of a second of the real time.
            delay(100L)
        }
    }

    // The popup exists only while pressing, so clearing pressing removes the HUD.
    if (pressing) {
        val popupPosition =
            remember {
                object : PopupPositionProvider {
                    override fun calculatePosition(
                        anchorBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize,
                    ): IntOffset {
                        // Centres the popup horizontally, then lifts it by a fourteenth of the
                        // window height. With a 1400px window and a 400px popup,
                        // y=(1400−400)/2−100=400. Negative results, when the popup is larger than
                        // the window, are raised to 0.
                        val x = (windowSize.width - popupContentSize.width) / 2
                        val y = (windowSize.height - popupContentSize.height) / 2 - windowSize.height / 14
                        return IntOffset(x.coerceAtLeast(0), y.coerceAtLeast(0))
                    }
                }
            }
        // Neither back nor outside taps dismiss the popup, and it takes no focus, so the gesture
        // keeps receiving events and only pressing=false removes it.
        Popup(
            popupPositionProvider = popupPosition,
            properties = PopupProperties(
                focusable = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                clippingEnabled = false,
            ),
        ) {
            VoiceRecordingHud(
                cancelling = cancelHint,
                elapsedSec = recordElapsedSec,
            )
        }
    }

    // Checked in order, so "disabled" wins over any pressing state.
    val hint = when {
        !enabled -> "请稍候…"
        pressing && cancelHint -> "松开 取消"
        pressing -> "松开 结束"
        else -> "按住 说话"
    }
    val hintBg = when {
        pressing && cancelHint -> Color(0xFFFEE2E2)
        pressing -> Color(0xFFE8E8E8)
        else -> Color(0xFFF5F5F5)
    }
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(hintBg)
            .pointerInput(enabled, cancelSlideUpPx) {
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    // The holders are passed, not their values, so the gesture and the timer loop
                    // above read and write the same pressing, cancel and auto-stop state.
                    holdToTalkGesture(recorder, onError, cancelSlideUpPx, onRecorded, cancelHintState, autoStopped, pressingState)
                }
            }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = hint,
            color = if (pressing && cancelHint) Color(0xFFDC2626) else Color(0xFF525252),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Shows a grey card with a microphone and animated bars, or a red card with a close icon while
 * cancelling. The elapsed time appears only while not cancelling and once at least one second has
 * passed.
 */
@Composable
private fun VoiceRecordingHud(
    cancelling: Boolean,
    elapsedSec: Int,
    modifier: Modifier = Modifier,
) {
    val infinite = rememberInfiniteTransition(label = "voiceHud")
    // The phase runs 0 to 2π every 900 ms. Since sine repeats over 2π, the jump back to 0 on
    // restart is invisible.
    val barPhase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = (Math.PI * 2.0).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "voicePhase",
    )
    val bgColor = if (cancelling) Color(0xE6FA5151) else Color(0xE64C4C4C)
    val hintText = if (cancelling) "松开手指，取消发送" else "手指上滑，取消发送"
    val hintColor = if (cancelling) Color.White else Color(0xFFB2B2B2)
    Column(
        modifier = modifier.width(160.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(160.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(bgColor),
            contentAlignment = Alignment.Center,
        ) {
            if (cancelling) {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "取消发送",
                        modifier = Modifier.size(40.dp),
                        tint = Color.White,
                    )
                }
            } else {
                Row(
                    modifier = Modifier.padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Mic,
                        contentDescription = "正在录音",
                        modifier = Modifier.size(48.dp),
                        tint = Color.White,
                    )
                    Spacer(modifier = Modifier.width(14.dp))
                    VoiceVolumeBars(phase = barPhase)
                }
            }
            // From 170 s the label turns yellow, ten seconds before HoldToTalkButton stops
            // recording at 180.
            if (!cancelling && elapsedSec > 0) {
                Text(
                    text = formatVoiceDurationLabel(elapsedSec),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 14.dp),
                    color = if (elapsedSec >= 170) {
                        Color(0xFFFFCC00)
                    } else {
                        Color.White.copy(alpha = 0.85f)
                    },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = hintText,
            color = hintColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(if (cancelling) Color(0x00FFFFFF) else Color.Transparent)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}

/**
 * Five bars follow one sine wave, each shifted 0.85 rad from the last. wave spans 0..1, so heights
 * span 8+28×0.25=15dp to 36dp.
 */
@Composable
private fun VoiceVolumeBars(
    phase: Float,
    modifier: Modifier = Modifier,
) {
    val barCount = 5
    val maxBar = 36.dp
    val minBar = 8.dp
    Row(
        modifier = modifier.height(maxBar),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(barCount) { index ->
            val wave = (sin(phase + index * 0.85f) + 1f) / 2f
            val h = minBar + (maxBar - minBar) * (0.25f + 0.75f * wave)
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(h)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = 0.92f)),
            )
        }
    }
}

/**
 * Shows the text label while keyboardMode is true and a mic icon otherwise. The caller's onToggle
 * flips the mode. When disabled, the content is greyed and clicks are ignored.
 */
@Composable
fun VoiceModeToggle(
    keyboardMode: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xFFF5F5F5))
            .clickable(
                enabled = enabled,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onToggle,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (keyboardMode) {
            Text(
                text = "键盘",
                color = if (enabled) LoginColors.Title else Color(0xFFB0B0B0),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            Icon(
                Icons.Filled.Mic,
                contentDescription = "语音",
                modifier = Modifier.size(22.dp),
                tint = if (enabled) Color(0xFF1F1F1F) else Color(0xFFB0B0B0),
            )
        }
    }
}
