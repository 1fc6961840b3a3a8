/*
 * Shows a full-screen dialog whose WebView runs a captcha page built from a bundled HTML template,
 * and reports the result through the caller's callbacks. prepareCaptchaHtmlFile fills the
 * template's placeholders and writes it to the cache directory, and the WebView loads that file's
 * URI. Page script reports back through the object registered as "LoveKaifaCaptcha", and each of
 * its methods hops to the main thread through runOnMain before touching state or callbacks.
 * pageLoading and pageError drive the spinner and error overlays, finished blocks dismissal and
 * repeat successes once a token has been delivered, and webViewRef lets the dispose step tear the
 * WebView down.
 */
package com.evvofen.lovekaifa.ui.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.ui.theme.LoginColors
import java.io.File

@Composable
fun AliyunCaptchaDialog(
    onDismiss: () -> Unit,
    onCaptchaSuccess: (String) -> Unit,
    onCaptchaError: (String) -> Unit = {},
) {
    // Handles back in the host window; inside the dialog window, back goes through
    // onDismissRequest, which checks finished first.
    BackHandler(onBack = onDismiss)
    val context = LocalContext.current
    // WebView calls @JavascriptInterface methods on a background thread, so this main-looper
    // handler is where those calls get posted.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val pageLoading = remember { mutableStateOf(true) }
    val pageError = remember { mutableStateOf<String?>(null) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Becomes true only after a non-placeholder token reaches onCaptchaSuccess; from then on,
    // further successes, dismiss requests and cancels are ignored.
    val finished = remember { mutableStateOf(false) }

    // Runs once per composition lifetime; the result is null if reading the asset or writing the
    // file threw.
    val htmlFile = remember { prepareCaptchaHtmlFile(context, "cn", AppConfig.captchaPrefix(), AppConfig.captchaSceneId()) }

    Dialog(
        onDismissRequest = { if (!finished.value) onDismiss() },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            dismissOnBackPress = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF4F4F5)),
        ) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        setBackgroundColor(android.graphics.Color.parseColor("#F4F4F5"))
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.databaseEnabled = true
                        settings.cacheMode = WebSettings.LOAD_NO_CACHE
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        settings.allowFileAccess = true
                        settings.allowContentAccess = true
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        settings.mediaPlaybackRequiresUserGesture = false
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        settings.userAgentString = settings.userAgentString + " LoveKaifaApp/1.0"

                        WebView.setWebContentsDebuggingEnabled(false)

                        webChromeClient = object : WebChromeClient() {
                            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                                Log.d("AliyunCaptcha", consoleMessage?.message() ?: "")
                                return super.onConsoleMessage(consoleMessage)
                            }
                        }

                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                // Clears the spinner whether or not the load succeeded; failures
                                // are reported separately by onReceivedError.
                                pageLoading.value = false
                            }

                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError?,
                            ) {
                                // Only main-frame failures raise the banner; a failed subresource
                                // is ignored and the page stays usable.
                                if (request?.isForMainFrame == true) {
                                    pageLoading.value = false
                                    pageError.value = "页面加载失败，请检查网络"
                                }
                            }
                        }

                        // Only the methods marked @JavascriptInterface are callable from page
                        // script, under the name given as the second argument.
                        addJavascriptInterface(
                            object {
                                @JavascriptInterface
                                fun onSuccess(captchaVerifyParam: String?) {
                                    runOnMain(mainHandler) {
                                        // The finished check and the state writes run together on
                                        // the main thread, so two quick success calls cannot both
                                        // deliver a token.
                                        if (finished.value) return@runOnMain
                                        val token = captchaVerifyParam?.trim().orEmpty()
                                        // Rejects empty values and the literal strings that script
                                        // produces from a missing value. For example, " null "
                                        // trims to "null" and is rejected, and finished stays
                                        // false so the user can try again.
                                        if (token.isBlank() || token == "undefined" || token == "null") {
                                            pageError.value = "未拿到验证参数，请重试"
                                            onCaptchaError(pageError.value!!)
                                            return@runOnMain
                                        }
                                        finished.value = true
                                        pageError.value = null
                                        onCaptchaSuccess(token)
                                    }
                                }

                                @JavascriptInterface
                                fun onFail(raw: String?) {
                                    runOnMain(mainHandler) {
                                        // Shows a hint only; it calls no callback and leaves
                                        // finished unchanged, so the page can keep retrying.
                                        pageError.value = "请完成滑块验证，或再点一次"
                                    }
                                }

                                @JavascriptInterface
                                fun onError(msg: String?) {
                                    runOnMain(mainHandler) {
                                        // A null or blank message falls back to the generic error
                                        // text, and the same text goes to both the banner and the
                                        // callback.
                                        val text = msg?.takeIf { it.isNotBlank() } ?: "验证码异常"
                                        pageError.value = text
                                        onCaptchaError(text)
                                    }
                                }

                                @JavascriptInterface
                                fun onCancel() {
                                    runOnMain(mainHandler) {
                                        // A cancel coming from the page closes the dialog only if
                                        // no token has been delivered yet.
                                        if (!finished.value) onDismiss()
                                    }
                                }
                            },
                            "LoveKaifaCaptcha",
                        )

                        // Covers both a failed preparation (null) and a file that is absent on
                        // disk; in either case the banner shows instead of a page.
                        if (htmlFile != null && htmlFile.exists()) {
                            loadUrl(htmlFile.toURI().toString())
                        } else {
                            pageLoading.value = false
                            pageError.value = "验证码页面资源缺失"
                        }
                        // Keeps a reference so the dispose step can destroy this exact WebView.
                        webViewRef.value = this
                    }
                },
            )

            // A translucent layer over the WebView that stays until onPageFinished, a main-frame
            // error, or a missing file clears pageLoading.
            if (pageLoading.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x88F4F4F5)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        color = LoginColors.Title,
                        strokeWidth = 2.5.dp,
                    )
                }
            }

            // The banner stays while pageError is non-null; only a valid success clears it.
            pageError.value?.let { message ->
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(20.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFFEF2F2))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                ) {
                    Text(
                        text = message,
                        color = LoginColors.Error,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }

    // The Unit key means the effect starts once, and onDispose runs when the dialog leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            // Stops loading and swaps in a blank page before destroy, because the WebView must not
            // be used after destroy.
            webViewRef.value?.apply {
                stopLoading()
                loadUrl("about:blank")
                removeAllViews()
                destroy()
            }
            webViewRef.value = null
        }
    }
}

/**
 * Runs the block inline when already on the main thread, so calls from main code run
 * synchronously; otherwise it queues the block on the handler.
 */
private fun runOnMain(handler: Handler, block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        handler.post(block)
    }
}

// Fills the bundled captcha template and writes it to the cache dir; null if anything fails.
private fun prepareCaptchaHtmlFile(
    context: Context,
    region: String,
    prefix: String,
    sceneId: String,
): File? {
    // Any exception from reading the asset or writing the file turns into a null result rather
    // than reaching the composable.
    return runCatching {
        val template = context.assets.open("aliyun_captcha_v3.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
        // A blank region falls back to "cn", so " " becomes "cn". Prefix and scene id are only
        // trimmed, so a blank value goes into the page as an empty string.
        val html = template
            .replace("__REGION__", region.trim().ifBlank { "cn" })
            .replace("__PREFIX__", prefix.trim())
            .replace("__SCENE_ID__", sceneId.trim())
        // Uses a fixed file name, so each call overwrites the previous copy in the cache
        // directory.
        File(context.cacheDir, "aliyun_captcha_v3_runtime.html").apply {
            writeText(html, Charsets.UTF_8)
        }
    }.getOrNull()
}
