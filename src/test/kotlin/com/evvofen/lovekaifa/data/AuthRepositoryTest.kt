/*
 * Checks AuthRepository against a MockWebServer at /api/v1, starting from an empty TokenStore. SMS
 * login calls send-code and then login under auth/client, returns the user id and stores both
 * tokens and the user id. A login whose refresh token is blank must fail and store nothing. A 1014
 * error on send-code becomes a message starting with the captcha hint, and a blank scene goes out
 * as login. A failed password-login check counts as enabled.
 */
package com.evvofen.lovekaifa.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.core.TokenStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthRepositoryTest {
    private val server = MockWebServer()
    private lateinit var tokenStore: TokenStore
    private lateinit var auth: AuthRepository

    @Before
    fun setUp() = runBlocking {
        server.start()
        tokenStore = TokenStore(ApplicationProvider.getApplicationContext())
        tokenStore.clear()
        auth = AuthRepository(tokenStore, baseUrl = server.url("/api/v1").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * status defaults to 200, so most answers give only a body.
     */
    private fun answer(status: Int = 200, body: String) = server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    @Test
    fun smsLoginStoresBothTokens() = runBlocking {
        answer(body = """{"code":0,"data":{"retryAfterSeconds":60}}""")
        answer(body = """{"code":0,"data":{"accessToken":"a1","refreshToken":"r1","userId":"u1"}}""")
        auth.sendSmsCode(LoginRole.Client, "13800000000")
        val session = auth.smsLogin(LoginRole.Client, "13800000000", "123456")

        assertEquals("/api/v1/auth/client/sms/send-code", server.takeRequest().path)
        val login = server.takeRequest()
        assertEquals("/api/v1/auth/client/sms/login", login.path)
        // The code travels as a JSON string field, not as a number.
        assertTrue(login.body.readUtf8().contains("\"code\":\"123456\""))
        assertEquals("u1", session.userId)
        assertEquals("a1", tokenStore.getAccess(LoginRole.Client))
        assertEquals("r1", tokenStore.getRefresh(LoginRole.Client))
        assertEquals("u1", tokenStore.getUserId())
    }

    @Test
    fun loginWithoutRefreshTokenFailsAndStoresNothing() = runBlocking {
        // The refresh token is a single space, so only a check for blank text, not just for null
        // or empty, rejects it.
        answer(body = """{"code":0,"data":{"accessToken":"a1","refreshToken":" "}}""")
        assertThrows(AuthException::class.java) { runBlocking { auth.smsLogin(LoginRole.Client, "138", "1") } }
        assertNull(tokenStore.getAccess(LoginRole.Client))
    }

    @Test
    fun rejectedCaptchaGetsTheHintAndBlankSceneFallsBackToLogin() = runBlocking {
        answer(status = 400, body = """{"code":1014,"message":"captcha"}""")
        val err = assertThrows(AuthException::class.java) {
            // A scene of one space counts as blank and is replaced before sending.
            runBlocking { auth.sendSmsCode(LoginRole.Client, "138", captchaVerifyParam = "cv", scene = " ") }
        }
        assertTrue(err.message!!.startsWith("人机验证未通过"))
        assertTrue(server.takeRequest().body.readUtf8().contains("\"scene\":\"login\""))
    }

    @Test
    fun passwordLoginCountsAsEnabledWhenTheCheckFails() = runBlocking {
        // A 500 with an empty body makes the check fail, and the result falls back to true.
        answer(status = 500, body = "")
        assertTrue(auth.isPasswordLoginEnabled(LoginRole.Client))
    }
}
