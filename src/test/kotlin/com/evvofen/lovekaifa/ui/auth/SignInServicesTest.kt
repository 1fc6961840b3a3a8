package com.evvofen.lovekaifa.ui.auth

import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.core.TokenStore
import com.evvofen.lovekaifa.core.WeChatAuthManager
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.LoginRole
import com.evvofen.lovekaifa.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** WeChat login (with binding a phone), the captcha before an SMS code, and phone one-click login. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignInServicesTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private lateinit var tokenStore: TokenStore
    private lateinit var auth: AuthRepository
    private var loggedIn = false

    @Before
    fun setUp() = runBlocking {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
                val tokens = """{"code":0,"data":{"accessToken":"a1","refreshToken":"r1"}}"""
                return when (request.path!!.removePrefix("/api/v1/")) {
                    "auth/client/sms/send-code", "auth/wechat/bind-phone/send-code" ->
                        if (body.has("captchaVerifyParam")) MockResponse().setBody("""{"code":0,"data":{"retryAfterSeconds":60,"debugCode":"123456"}}""")
                        else MockResponse().setResponseCode(400).setBody("""{"code":1014,"message":"请先完成人机验证"}""")
                    "auth/wechat/login" -> MockResponse().setBody(
                        if (body.getString("code") == "wxc_bound") tokens
                        else """{"code":0,"data":{"needBindPhone":true,"bindTicket":"bt_1","wechat":{"nickname":"小王"}}}""",
                    )
                    "auth/wechat/bind-phone" -> MockResponse().setBody(tokens)
                    "/stub/one-click-token" -> MockResponse().setBody("""{"code":0,"data":{"token":"oc_1"}}""")
                    "auth/client/phone/one-click-login" ->
                        if (body.getString("accessToken") == "oc_1") MockResponse().setBody(tokens)
                        else MockResponse().setResponseCode(401).setBody("""{"code":401,"message":"一键登录凭证无效"}""")
                    else -> MockResponse().setBody("""{"code":0,"data":{"enabled":false}}""")
                }
            }
        }
        server.start()
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.url("/").toString().trimEnd('/'))
        tokenStore = TokenStore(app).also { it.clear() }
        auth = AuthRepository(tokenStore, baseUrl = server.url("/api/v1").toString())
        WeChatAuthManager.init(app)
        compose.setContent { LoginScreen(auth) { loggedIn = true } }
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(AppConfig.BACKEND_PROPERTY)
        System.clearProperty("lovekaifa.captchaSceneId")
    }

    /** Plays WeChat's part: its auth answer with [code] reaches WXEntryActivity through the SDK's channel. */
    private fun weChatAnswers(code: String) {
        val bundle = Bundle()
        SendAuth.Resp().apply { this.code = code; state = "lovekaifa_1" }.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp?appid=" + AppConfig.wechatAppId()
            this.bundle = bundle
        })
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(entry.isFinishing)
    }

    /** Plays the captcha page: calls [method] of the LoveKaifaCaptcha bridge of the latest dialog's WebView. */
    private fun captchaPage(method: String, vararg args: String) {
        fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }
        compose.waitForIdle()
        val web = ShadowDialog.getLatestDialog().window!!.decorView.webView()!!
        val bridge = shadowOf(web).getJavascriptInterface("LoveKaifaCaptcha")
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
        compose.waitForIdle()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aBoundWeChatAccountLogsIn() {
        compose.onNodeWithTag("login_wechat").performScrollTo().performClick()
        compose.onNodeWithText("同意").performClick()
        weChatAnswers("wxc_bound")
        compose.waitUntil(5_000) { loggedIn }
        assertEquals("a1", runBlocking { tokenStore.getAccess(LoginRole.Client) })
    }

    @Test
    fun anUnboundWeChatAccountBindsAPhoneAndLogsIn() {
        weChatAnswers("wxc_new")
        waitForText("微信账号「小王」请绑定手机号")
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        fields[0].performTextInput("13800000000")
        captchaPage("onReady")
        compose.onNode(hasText("获取验证码") and hasAnyAncestor(isDialog())).performClick()
        captchaPage("onSuccess", "captcha-ok")
        waitForText("测试码 123456")
        fields[1].performTextInput("123456")
        compose.onNodeWithText("完成绑定并登录").performClick()
        compose.waitUntil(5_000) { loggedIn }
    }

    @Test
    fun anSmsCodeNeedsTheCaptchaResult() {
        compose.onNodeWithTag("login_phone").performTextInput("13800000000")
        // without a captcha setting the app sends no captcha result, and the backend refuses
        System.setProperty("lovekaifa.captchaSceneId", "")
        compose.onNodeWithTag("login_send_code").performClick()
        waitForText("请先完成人机验证")
        System.clearProperty("lovekaifa.captchaSceneId")
        compose.onNodeWithTag("login_send_code").performClick()
        captchaPage("onSuccess", "captcha-ok")
        waitForText("测试码 123456")
    }

    @Test
    fun phoneOneClickLogsIn() {
        compose.onNodeWithTag("login_one_click").performScrollTo().performClick()
        compose.waitUntil(5_000) { loggedIn }
        assertEquals("a1", runBlocking { tokenStore.getAccess(LoginRole.Client) })
    }
}
