/*
 * Handles one press of a hold-to-talk control: touch down starts the recorder, the vertical drag
 * of that pointer is tracked until release, and release either cancels or stops the recording. The
 * pressing and cancelHint states are shared with the caller's UI and are cleared once the press
 * ends.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** 按住说话：按下开始录音，上滑超过阈值后松手取消，否则松手结束录音并回调结果。 */
internal suspend fun AwaitPointerEventScope.holdToTalkGesture(
    recorder: VoiceRecorder,
    onError: (String) -> Unit,
    cancelThresholdPx: Float,
    onRecorded: (VoiceRecordResult) -> Unit,
    cancelHint: MutableState<Boolean>,
    autoStopped: MutableState<Boolean>,
    pressing: MutableState<Boolean>,
) {
    // The do/while(false) body runs exactly once, and break leaves it early.
    do {
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        cancelHint.value = false
        autoStopped.value = false
        val started = recorder.start()
        if (started.isFailure) {
            onError(started.exceptionOrNull()?.message ?: "无法开始录音")
            var released = false
            // After a failed start, the remaining events are drained until release, so the same
            // press ends here and does not retry.
            while (!released) {
                val event = awaitPointerEvent()
                val change =
                    event.changes.find { it.id == down.id } ?: event.changes.firstOrNull()
                if (change == null || !change.pressed) {
                    released = true
                }
            }
            break
        }
        pressing.value = true
        val startY = down.position.y
        var cancelled = false
        var pressed = true
        while (pressed) {
            val event = awaitPointerEvent()
            val change = event.changes.find { it.id == down.id } ?: event.changes.firstOrNull()
            if (change == null) {
                pressed = false
                break
            }
            val dy = change.position.y - startY
            // This is re-evaluated on each event: with a threshold of 100 and startY 500, a y of
            // 380 gives dy -120, so the press counts as cancelled. Sliding back down clears it.
            cancelled = dy < -cancelThresholdPx
            cancelHint.value = cancelled
            pressed = change.pressed
            change.consume()
        }
        // If autoStopped became true during the press, the recorder is neither stopped nor
        // cancelled here; only the UI flags are reset.
        if (autoStopped.value) {
            pressing.value = false
            cancelHint.value = false
            break
        }
        pressing.value = false
        cancelHint.value = false
        if (cancelled) {
            recorder.cancel()
        } else {
            recorder.stop(onError)?.let(onRecorded)
        }
    } while (false)
}
