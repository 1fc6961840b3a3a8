/*
 * Removes the given lifecycle observer from its owner's lifecycle when Compose disposes the effect
 * that returned this result.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 销毁时从生命周期中移除观察者。 */
internal class CallBackgroundGuideOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(obs)
    }
}
