/*
 * Releases a voice bubble's MediaPlayer when the effect is disposed and resets the shared player
 * and playing states.
 */
package com.evvofen.lovekaifa.ui.client

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VoiceBubbleDisposable(
    private val playerState: MutableState<MediaPlayer?>,
    private val playingState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Release failures are ignored, so both states are still reset.
        runCatching {
            playerState.value?.release()
        }
        playerState.value = null
        playingState.value = false
    }
}
