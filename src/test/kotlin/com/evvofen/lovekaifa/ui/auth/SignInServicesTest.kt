/*
 * Runs MainActivity from its login screen to the home screen against the backend of the class-wide
 * StandIn rule. It covers WeChat login for a bound and an unbound account, where the unbound one
 * binds a phone in a dialog with a captcha and an SMS code. It also covers refusal of an SMS code
 * request that carries no captcha result, and phone one-click login. Tests steer the backend
 * through its /stub operator endpoints and read back the last SMS code sent to a phone.
 * captchaPage calls the captcha WebView's bridge, and WeChat's reply is delivered as an SDK
 * message that starts WXEntryActivity.
 */
package com.evvofen.lovekaifa.ui.auth

import android.os.Bundle
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.MainActivity
import com.evvofen.lovekaifa.StandIn
import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * WeChat login (and binding a phone), the captcha before an SMS code and phone one-click login,
 * from MainActivity's Login screen to Home against the stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
class SignInServicesTest {
    companion object {
        /**
         * All tests of the class share one StandIn instance and its backend.
         */
        @ClassRule @JvmField val standIn = StandIn()
        val backend get() = standIn.backend
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<LoveKaifaApp>()

    @Before
    fun atLogin() {
        // Clearing the stored tokens first makes MainActivity start signed out, and waitFor then
        // confirms the login screen by its submit button.
        runBlocking { app.tokenStore.clear() }
        ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasTestTag("login_submit"))
    }

    @After
    fun captchaOn() {
        System.clearProperty("lovekaifa.captchaSceneId")
    }

    /**
     * Polls the semantics tree for up to 15 seconds until any node matches, and fails by timeout
     * otherwise.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** The stand-in backend's operator entry: POST /stub/[path], its data. */
    private fun operator(path: String, body: String): JSONObject {
        val request = Request.Builder().url("${backend.origin}/stub/$path").post(body.toRequestBody("application/json".toMediaType())).build()
        // use closes the response. A reply with no body or no data object throws.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }
    }

    /** Plays WeChat's part: its auth answer with [code] reaches WXEntryActivity through the SDK's channel. */
    private fun weChatAnswers(code: String) {
        val bundle = Bundle()
        // The SDK's auth response, carrying the code, is serialized into the bundle that the
        // channel sends to this app.
        SendAuth.Resp().apply { this.code = code; state = "lovekaifa_1" }.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp?appid=" + AppConfig.wechatAppId()
            this.bundle = bundle
        })
        // The send makes an activity start, which Robolectric records. This drains recorded starts
        // until the one for WXEntryActivity, and when none remains the sequence ends and first
        // throws.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == WXEntryActivity::class.java.name }
        // WXEntryActivity is built and set up with that intent and is expected to be finishing
        // right after handing the answer on.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun aBoundWeChatAccountReachesHome() {
        // The operator mints a code for an account already bound to a phone.
        weChatAnswers(operator("wechat-code", """{"bound":true}""").getString("code"))
        waitFor(hasText("首页"))
    }

    @Test
    fun anUnboundWeChatAccountBindsAPhoneAndReachesHome() {
        val phone = "13900000001"
        weChatAnswers(operator("wechat-code", "{}").getString("code"))
        waitFor(hasText("请绑定手机号", substring = true))
        // Both text fields inside the dialog in tree order: the phone first, the code second.
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        fields[0].performTextInput(phone)
        // Signals the captcha page as ready before the code button is pressed.
        compose.captchaPage("onReady")
        compose.onNode(hasText("获取验证码") and hasAnyAncestor(isDialog())).performClick()
        // Hands back a captcha result, after which the backend sends a code that the test polls
        // for and types in.
        compose.captchaPage("onSuccess", "captcha-ok")
        compose.waitUntil(15_000) { backend.lastSmsCode(phone) != null }
        fields[1].performTextInput(backend.lastSmsCode(phone)!!)
        // The finish button counts only once it is enabled, after both fields are filled.
        waitFor(hasText("完成绑定并登录") and isEnabled())
        compose.onNodeWithText("完成绑定并登录").performClick()
        waitFor(hasText("首页"))
    }

    @Test
    fun anSmsCodeRequestWithoutTheCaptchaResultIsRefused() {
        val phone = "13800000000"
        compose.onNodeWithTag("login_phone").performTextInput(phone)
        // without the captcha setting the app sends no captcha result: the backend answers 1014
        System.setProperty("lovekaifa.captchaSceneId", "")
        compose.onNodeWithTag("login_send_code").performClick()
        // The backend's refusal surfaces as this message on screen.
        waitFor(hasText("请先完成人机验证"))
        // Clearing the property turns the captcha step back on for the retry.
        System.clearProperty("lovekaifa.captchaSceneId")
        // Any code already recorded for this phone is noted, so the wait below looks for a
        // different one.
        val earlier = backend.lastSmsCode(phone)
        compose.onNodeWithTag("login_send_code").performClick()
        compose.captchaPage("onSuccess", "captcha-ok")
        compose.waitUntil(15_000) { backend.lastSmsCode(phone).let { it != null && it != earlier } }
    }

    @Test
    fun phoneOneClickLoginReachesHome() {
        // Scrolls first, since the button may lie outside the visible part of the screen.
        compose.onNodeWithTag("login_one_click").performScrollTo().performClick()
        waitFor(hasText("首页"))
    }
}
