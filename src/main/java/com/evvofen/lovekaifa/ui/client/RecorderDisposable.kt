/*
 * Cancels the recorder when the owning composition effect is disposed.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.DisposableEffectResult

class RecorderDisposable(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
    }
}
