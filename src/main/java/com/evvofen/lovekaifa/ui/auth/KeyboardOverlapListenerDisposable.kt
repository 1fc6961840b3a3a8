/*
 * Removes a global-layout listener from a view's tree observer when its Compose disposable effect
 * ends.
 */
package com.evvofen.lovekaifa.ui.auth

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

internal class KeyboardOverlapListenerDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal matches by instance, so this must be the same listener object that was
        // registered.
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
