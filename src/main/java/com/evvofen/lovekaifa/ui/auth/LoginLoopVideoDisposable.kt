/*
 * Cleanup for a looping login video effect, which unregisters the lifecycle observer and then
 * releases the player.
 */
package com.evvofen.lovekaifa.ui.auth

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

private class LoginLoopVideoDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first so it gets no lifecycle event once the player is released.
        lifecycleOwner.lifecycle.removeObserver(observer)
        player.release()
    }
}
