package com.evvofen.lovekaifa.ui.auth

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.view.children
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Plays the captcha page, whose service can't be had: calls [method] of the LoveKaifaCaptcha
 * bridge of the WebView in a dialog (AliyunCaptchaDialog, or WeChatBindPhoneDialog's
 * AliyunCaptchaHost).
 */
fun ComposeTestRule.captchaPage(method: String, vararg args: String) {
    fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }
    waitForIdle()
    // the newest dialog that holds one (MainActivity may show the update dialog too)
    val web = ShadowDialog.getShownDialogs().reversed().firstNotNullOf { it.window?.decorView?.webView() }
    val bridge = shadowOf(web).getJavascriptInterface("LoveKaifaCaptcha")
    bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    waitForIdle()
}
