/*
 * Tears down a WebView held in Compose state when its effect is disposed: it stops loading, blanks
 * the page, removes child views and destroys the view, then clears the state so nothing can reuse
 * the destroyed WebView.
 */
package com.evvofen.lovekaifa.ui.components

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class LegalWebViewDisposable(
    private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.apply {
            stopLoading()
            loadUrl("about:blank")
            removeAllViews()
            destroy()
        }
        webViewState.value = null
    }
}
