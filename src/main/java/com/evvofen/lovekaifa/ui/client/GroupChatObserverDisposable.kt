/*
 * Ties a lifecycle observer to a disposable effect; dispose detaches the observer from the owner's
 * lifecycle, so it gets no more events after disposal.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class GroupChatObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
