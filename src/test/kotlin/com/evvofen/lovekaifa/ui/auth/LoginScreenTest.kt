/*
 * Renders LoginScreen with a real AuthRepository pointed at a MockWebServer. The server's
 * dispatcher answers by path under /api/v1/auth/client/ and records every path it sees. The SMS
 * test types a phone, requests a code, waits for the countdown, enters the code, accepts the
 * agreement and submits, then expects both tokens stored and the success callback run. The
 * password test switches to password login and expects the server's 401 message on screen and no
 * token stored. Any path not matched, password/login among them, gets that 401 answer.
 */
package com.evvofen.lovekaifa.ui.auth

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.core.TokenStore
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.LoginRole
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = MockWebServer()
    private val paths = mutableListOf<String>()
    private lateinit var tokenStore: TokenStore
    private lateinit var auth: AuthRepository

    @Before
    fun setUp() = runBlocking {
        // A dispatcher answers by path whatever the order, so extra or reordered requests from the
        // screen don't shift the responses the way an enqueued queue would.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Stripping the prefix leaves keys such as sms/login, which the when below and the
                // assertions use.
                val path = request.path!!.removePrefix("/api/v1/auth/client/")
                // Dispatch runs on the server's threads, so additions to the list are made under
                // its lock.
                synchronized(paths) { paths += path }
                return when (path) {
                    "password-login" -> MockResponse().setBody("""{"code":0,"data":{"enabled":true}}""")
                    "sms/send-code" -> MockResponse().setBody("""{"code":0,"data":{"retryAfterSeconds":60}}""")
                    "sms/login" -> MockResponse().setBody("""{"code":0,"data":{"accessToken":"a1","refreshToken":"r1"}}""")
                    else -> MockResponse().setResponseCode(401).setBody("""{"code":401,"message":"账号或密码错误"}""")
                }
            }
        }
        server.start()
        tokenStore = TokenStore(ApplicationProvider.getApplicationContext())
        tokenStore.clear()
        auth = AuthRepository(tokenStore, baseUrl = server.url("/api/v1").toString())
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Clearing the property keeps the empty scene id set by one test from reaching the next.
        System.clearProperty("lovekaifa.captchaSceneId")
    }

    @Test
    fun smsLoginStoresTheTokensAndCallsOnLoginSuccess() = runBlocking {
        var loggedIn = false
        System.setProperty("lovekaifa.captchaSceneId", "") // no captcha: SignInServicesTest has it
        compose.setContent { LoginScreen(auth) { loggedIn = true } }
        compose.onNodeWithTag("login_phone").performTextInput("13800000000")
        compose.onNodeWithText("获取验证码").performClick()
        // the countdown ("60s") shows once the code is sent
        compose.waitUntil(5_000) {
            // The send-code button's single text ends in s only once the countdown shows, as in
            // 60s, so this waits until the send-code response has been handled.
            compose.onNodeWithTag("login_send_code").fetchSemanticsNode().config[SemanticsProperties.Text].single().text.endsWith("s")
        }
        compose.onNodeWithTag("login_code").performTextInput("123456")
        compose.onNodeWithTag("login_agree").performClick()
        compose.onNodeWithTag("login_submit").performClick()
        // loggedIn flips inside the success lambda, which this waitUntil polls.
        compose.waitUntil(5_000) { loggedIn }

        // containsAll ignores order and any extra paths, such as the password-login check.
        assertTrue(paths.containsAll(listOf("sms/send-code", "sms/login")))
        assertEquals("a1", tokenStore.getAccess(LoginRole.Client))
        assertEquals("r1", tokenStore.getRefresh(LoginRole.Client))
    }

    @Test
    fun wrongPasswordShowsTheServerMessage() = runBlocking {
        compose.setContent { LoginScreen(auth) {} }
        // Waits until the password option is on screen before clicking it.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("密码登录").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("密码登录").performClick()
        compose.onNodeWithTag("login_phone").performTextInput("13800000000")
        compose.onNodeWithTag("login_password").performTextInput("wrong")
        compose.onNodeWithTag("login_agree").performClick()
        compose.onNodeWithTag("login_submit").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("账号或密码错误").fetchSemanticsNodes().isNotEmpty() }

        assertTrue(paths.contains("password/login"))
        // A rejected password stores no access token.
        assertNull(tokenStore.getAccess(LoginRole.Client))
    }
}
