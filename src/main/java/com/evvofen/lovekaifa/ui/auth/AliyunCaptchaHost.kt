/*
 * Shows a captcha web page in a WebView inside a Compose layout. The view stays hidden at 1dp
 * until a verification is started. The page HTML is read from assets with its placeholders filled
 * in, and the page reports back through a JavaScript bridge object or through prompt() messages.
 * Once the page has signalled ready, a positive change of triggerNonce expands the view and calls
 * the page's start function. The first valid result per trigger goes to onCaptchaSuccess, and
 * bridge calls are moved onto the main thread before they touch any state.
 */
package com.evvofen.lovekaifa.ui.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import com.evvofen.lovekaifa.core.AppConfig
import java.nio.charset.StandardCharsets

@Composable
fun AliyunCaptchaHost(
    triggerNonce: Int,
    onReadyChange: (Boolean) -> Unit = {},
    onVerifyStart: () -> Unit = {},
    onCaptchaSuccess: (String) -> Unit,
    onCaptchaError: (String) -> Unit = {},
    onUserDismissSlider: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Set only by the bridge's onReady. Triggers that arrive before it is set are rejected with an
    // error instead of starting the page.
    val readyState = remember { mutableStateOf(false) }
    val interactiveState = remember { mutableStateOf(false) }
    // Guards against delivering more than one success per trigger. It is cleared only when a new
    // trigger starts the page.
    val consumedState = remember { mutableStateOf(false) }

    // Computed once for the life of this composition, so the AppConfig values are read only once.
    // It is null when the asset cannot be read.
    val html = remember {
        loadCaptchaHtml(
            context = context,
            region = "cn",
            prefix = AppConfig.captchaPrefix(),
            sceneId = AppConfig.captchaSceneId(),
        )
    }

    // Runs immediately when already on the main thread, otherwise posts to it.
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        mainHandler.post { block() }
    }

    // Writes the state that drives the zIndex and size modifiers as well as the view's own flags.
    // Without a WebView only the state changes, and the update callback applies it to the view
    // later.
    fun applyInteractive(visible: Boolean, wv: WebView? = webViewRef.value) {
        interactiveState.value = visible
        val view = wv ?: return
        if (visible) {
            view.visibility = View.VISIBLE
            view.isClickable = true
            view.isFocusable = true
            // The raised elevation lets the WebView draw above sibling views while the user
            // interacts with it.
            view.elevation = 100f
        } else {
            view.visibility = View.INVISIBLE
            view.isClickable = false
            view.isFocusable = false
            view.elevation = 0f
        }
    }

    // A blank parameter, or a JavaScript object stringified as "[object Object]", is reported as
    // an error without setting consumedState. A later valid result from the same trigger can
    // therefore still get through.
    fun deliverSuccess(param: String) {
        if (consumedState.value) return
        val trimmed = param.trim()
        if (trimmed.isBlank() || trimmed == "[object Object]") {
            onCaptchaError("验证参数无效，请重试")
            return
        }
        consumedState.value = true
        applyInteractive(false)
        // Only the length and the first 40 characters of the parameter are logged.
        Log.i(
            "AliyunCaptcha",
            "success ok len=${trimmed.length} head=${trimmed.take(40)} scene=${AppConfig.captchaSceneId()}",
        )
        onCaptchaSuccess(trimmed)
    }

    // Reruns whenever triggerNonce changes value. A value of zero or below is ignored, so an
    // initial 0 never starts the page; for example, going from 0 to 1 starts it, while recomposing
    // with 1 again does not.
    LaunchedEffect(triggerNonce) {
        if (triggerNonce <= 0) return@LaunchedEffect
        val wv = webViewRef.value
        if (wv == null) {
            onCaptchaError("验证组件未就绪")
            return@LaunchedEffect
        }
        if (!readyState.value) {
            onCaptchaError("验证组件加载中，请稍后再试")
            return@LaunchedEffect
        }
        // Cleared before showing the page so the result of this new attempt is accepted.
        consumedState.value = false
        applyInteractive(true, wv)
        onVerifyStart()
        // The script returns true or false, or the error text if the start function throws; that
        // value is only logged.
        mainHandler.post {
            wv.evaluateJavascript(
                "(function(){try{return !!(window.startVerifyFromNative&&window.startVerifyFromNative());}catch(e){return String(e);}})();",
            ) { r -> Log.i("AliyunCaptcha", "start=$r") }
        }
    }

    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.allowFileAccess = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.userAgentString = "${settings.userAgentString} LoveKaifaApp/1.3.2"
                WebView.setWebContentsDebuggingEnabled(false)
                // The view starts hidden and unclickable; applyInteractive(true) is what reveals
                // it.
                visibility = View.INVISIBLE
                isClickable = false
                webChromeClient = object : WebChromeClient() {
                    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                        // Returning true marks the console message as handled after it is logged.
                        Log.d("AliyunCaptcha", consoleMessage?.message().orEmpty())
                        return true
                    }

                    // The page can also hand over the result through prompt() with a prefixed Base64 payload.
                    override fun onJsPrompt(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        defaultValue: String?,
                        result: JsPromptResult?,
                    ): Boolean {
                        val msg = message.orEmpty()
                        // The payload after the prefix is Base64 text. It is decoded on the main
                        // thread, and a decode failure is reported as an error instead of a
                        // success.
                        if (msg.startsWith("LK_CAPTCHA_OK:")) {
                            val b64 = msg.removePrefix("LK_CAPTCHA_OK:")
                            runOnMain {
                                val param = runCatching {
                                    String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8)
                                }.getOrElse {
                                    Log.e("AliyunCaptcha", "b64 decode fail", it)
                                    onCaptchaError("验证参数解析失败")
                                    return@runOnMain
                                }
                                deliverSuccess(param)
                            }
                            result?.confirm("")
                            return true
                        }
                        // Any other prompt is cancelled and reported as handled, so no prompt
                        // dialog is ever shown.
                        result?.cancel()
                        return true
                    }
                }
                webViewClient = WebViewClient()
                addJavascriptInterface(
                    object {
                        // The page calls these methods on a thread other than the main thread,
                        // which is why every one of them goes through runOnMain.
                        @JavascriptInterface
                        fun onReady() {
                            runOnMain {
                                readyState.value = true
                                onReadyChange(true)
                                Log.i(
                                    "AliyunCaptcha",
                                    "ready scene=${AppConfig.captchaSceneId()} prefix=${AppConfig.captchaPrefix()}",
                                )
                            }
                        }

                        @JavascriptInterface
                        fun onVerifyStart() {
                            // onVerifyStart.invoke() resolves to the composable's callback
                            // parameter, because a member function cannot be used as a value
                            // without a reference.
                            runOnMain { applyInteractive(true); onVerifyStart.invoke() }
                        }

                        @JavascriptInterface
                        fun onSuccessB64(b64: String?) {
                            runOnMain {
                                // A null or blank payload is dropped silently, with no error
                                // callback.
                                if (b64.isNullOrBlank()) return@runOnMain
                                val param = runCatching {
                                    String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8)
                                }.getOrElse {
                                    Log.e("AliyunCaptcha", "b64 decode fail", it)
                                    onCaptchaError("验证参数解析失败")
                                    return@runOnMain
                                }
                                deliverSuccess(param)
                            }
                        }

                        @JavascriptInterface
                        fun onSuccess(captchaVerifyParam: String?) {
                            runOnMain {
                                if (captchaVerifyParam.isNullOrBlank()) return@runOnMain
                                deliverSuccess(captchaVerifyParam)
                            }
                        }

                        // On a failed attempt the view stays interactive so the user can retry. No
                        // callback reaches the caller.
                        @JavascriptInterface
                        fun onFail(raw: String?) {
                            runOnMain {
                                applyInteractive(true)
                                Log.w("AliyunCaptcha", "fail: $raw")
                            }
                        }

                        @JavascriptInterface
                        fun onError(message: String?) {
                            runOnMain {
                                applyInteractive(false)
                                // A null or blank message falls back to the default error text.
                                onCaptchaError(message?.ifBlank { null } ?: "验证失败")
                            }
                        }

                        @JavascriptInterface
                        fun onUserDismiss() {
                            runOnMain {
                                applyInteractive(false)
                                onUserDismissSlider()
                            }
                        }
                    },
                    "LoveKaifaCaptcha",
                )
                // Without HTML the WebView still exists but onReady can never fire, so later
                // triggers report that the component is still loading.
                if (html != null) {
                    loadDataWithBaseURL(
                        "https://o.alicdn.com/",
                        html,
                        "text/html",
                        StandardCharsets.UTF_8.name(),
                        null,
                    )
                } else {
                    runOnMain { onCaptchaError("验证码页面资源缺失") }
                }
                // The reference is set inside the factory, so the trigger effect and dispose can
                // reach this view.
                webViewRef.value = this
            }
        },
        modifier = modifier
            .zIndex(if (interactiveState.value) 50f else 0f)
            .then(
                if (interactiveState.value) Modifier.fillMaxSize()
                else Modifier.size(1.dp),
            ),
        update = { wv -> applyInteractive(interactiveState.value, wv) },
    )

    // Teardown stops loading, blanks the page, removes child views and destroys the WebView, in
    // that order. Clearing the reference makes any later trigger report that the component is not
    // ready.
    DisposableEffect(Unit) {
        onDispose {
            onReadyChange(false)
            webViewRef.value?.let { wv ->
                wv.stopLoading()
                wv.loadUrl("about:blank")
                wv.removeAllViews()
                wv.destroy()
            }
            webViewRef.value = null
        }
    }
}

/**
 * Any failure while opening or reading the asset yields null. The placeholders are replaced as
 * plain text, and a blank region falls back to "cn".
 */
private fun loadCaptchaHtml(context: Context, region: String, prefix: String, sceneId: String): String? =
    runCatching {
        context.assets.open("aliyun_captcha_v3.html")
            .bufferedReader(StandardCharsets.UTF_8)
            .use { it.readText() }
            .replace("__REGION__", region.trim().ifBlank { "cn" })
            .replace("__PREFIX__", prefix.trim())
            .replace("__SCENE_ID__", sceneId.trim())
    }.getOrNull()
