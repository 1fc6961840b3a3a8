/*
 * Keeps navigation out of the WebView by handing any link other than a blank one or about:blank to
 * an outside ACTION_VIEW activity. After a page finishes loading, it records the content height
 * into a shared Compose int state.
 */
package com.evvofen.lovekaifa.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState

internal class LegalWebViewClient(
    private val context: Context,
    private val contentHeightPx: MutableIntState,
) : WebViewClient() {
    /**
     * The height is measured at once and again after 120 ms and 400 ms, so a height that settles
     * later is still captured. A null view skips all of this.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        view ?: return
        fun measure() = measureContentHeight(contentHeightPx, view)
        view.post(::measure)
        view.postDelayed(::measure, 120)
        view.postDelayed(::measure, 400)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val raw = request?.url?.toString().orEmpty()
        // Returning false lets the WebView load a blank URL or about:blank itself. Returning true
        // after the launch attempt, even a failed one, stops the WebView from navigating.
        if (raw.isBlank() || raw == "about:blank") return false
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(raw)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        return true
    }

    /**
     * Older overload that takes the URL as a string and follows the same rules as the
     * request-based version.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url.isNullOrBlank() || url == "about:blank") return false
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        return true
    }
}
