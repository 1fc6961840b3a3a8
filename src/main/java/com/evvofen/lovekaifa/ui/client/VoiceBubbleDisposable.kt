package com.evvofen.lovekaifa.ui.client

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VoiceBubbleDisposable(
    private val playerDelegate: MutableState<MediaPlayer?>,
    private val playingDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Release failures are swallowed so the player and playing state below are still reset.
        runCatching {
            playerDelegate.value?.release()
        }
        playerDelegate.value = null
        playingDelegate.value = false
    }
}
