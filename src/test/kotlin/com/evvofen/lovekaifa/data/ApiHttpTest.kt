/*
 * Drives ApiHttp through ClientRepository against one MockWebServer that serves both the API base
 * and the auth base. Before each test, TokenStore is seeded with access token old and refresh
 * token r-old for the client role. ApiHttp's refresh callback calls
 * AuthRepository.tryRefreshSession, so a 401 leads to a refresh-token request and a retry with the
 * new bearer token. A failed refresh is expected to throw SessionExpiredException, clear the
 * tokens and emit on sessionManager.requireLogin. Other server errors, a call cancelled during the
 * refresh, and joining a path onto the base are checked as well.
 */
package com.evvofen.lovekaifa.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.core.SessionManager
import com.evvofen.lovekaifa.core.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
import java.util.concurrent.TimeUnit
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiHttpTest {
    private val server = MockWebServer()
    private lateinit var tokenStore: TokenStore
    private lateinit var sessionManager: SessionManager
    private lateinit var client: ClientRepository

    @Before
    fun setUp() = runBlocking {
        server.start()
        tokenStore = TokenStore(ApplicationProvider.getApplicationContext())
        // clear runs before save so that tokens left by an earlier test in the shared application
        // context don't carry over.
        tokenStore.clear()
        tokenStore.save(LoginRole.Client, access = "old", refresh = "r-old")
        sessionManager = SessionManager(tokenStore)
        val auth = AuthRepository(tokenStore, baseUrl = server.url("/auth-api").toString())
        val http = ApiHttp(tokenStore, sessionManager, { role -> auth.tryRefreshSession(role) }, baseUrl = server.url("/api/v1").toString())
        client = ClientRepository(http)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * MockWebServer answers in enqueue order, so each test queues its responses in the exact order
     * the client is expected to make requests.
     */
    private fun answer(status: Int, body: String) = server.enqueue(MockResponse().setResponseCode(status).setBody(body))

    @Test
    fun unauthorizedIsRefreshedOnceAndRetried() = runBlocking {
        answer(401, """{"code":401,"message":"登录已失效"}""")
        answer(200, """{"code":0,"data":{"accessToken":"new","refreshToken":"r-new"}}""")
        answer(200, """{"code":0,"data":{"userId":"u1","name":"Li"}}""")

        assertEquals("Li", client.profile().name)
        // The requests are taken in order: the profile call with the old bearer token, then the
        // refresh posting r-old to the auth base, then the retry with the new token.
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/auth-api/auth/client/refresh-token", refresh.path)
        assertTrue(refresh.body.readUtf8().contains("r-old"))
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals("r-new", tokenStore.getRefresh(LoginRole.Client))
    }

    @Test
    fun failedRefreshEndsTheSession() = runBlocking {
        answer(401, """{"code":401,"message":"登录已失效"}""")
        answer(401, """{"code":401,"message":"refresh token expired"}""")
        // Subscribes before the call so the emission can't be missed. The value expected is the
        // message of the first 401, not the one from the refresh.
        val loginRequired = async { withTimeout(5_000) { sessionManager.requireLogin.first() } }

        assertThrows(SessionExpiredException::class.java) { runBlocking { client.profile() } }
        assertEquals("登录已失效", loginRequired.await())
        assertNull(tokenStore.getAccess(LoginRole.Client))
        // Only the profile call and the refresh reach the server, with no retry after a failed
        // refresh.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aCallCancelledDuringTheRefreshKeepsTheSession() = runBlocking {
        answer(401, """{"code":401,"message":"登录已失效"}""")
        // The one-second header delay keeps the refresh in flight, so the cancel lands while it
        // runs.
        server.enqueue(MockResponse().setBody("""{"code":0,"data":{"accessToken":"new","refreshToken":"r-new"}}""").setHeadersDelay(1, TimeUnit.SECONDS))
        val call = launch(Dispatchers.IO) { client.profile() }
        server.takeRequest()
        // Waiting for both requests guarantees the cancel comes after the refresh has started.
        server.takeRequest()
        call.cancel()
        call.join()
        // Not ended: the tokens are not cleared.
        delay(500)
        assertEquals("old", tokenStore.getAccess(LoginRole.Client))
    }

    @Test
    fun aPathWithALeadingSlashJoinsTheBaseOnce() = runBlocking {
        answer(200, """{"code":0,"data":{}}""")
        // Passes a null refresher. The base ends in /api/v1 and the path starts with a slash, and
        // the joined path must keep v1 without a doubled slash.
        ApiHttp(tokenStore, sessionManager, null, baseUrl = server.url("/api/v1").toString()).getRaw("/client/profile")
        assertEquals("/api/v1/client/profile", server.takeRequest().path)
    }

    @Test
    fun otherErrorsKeepTheSession() = runBlocking {
        answer(500, """{"code":500,"message":"服务器繁忙"}""")
        // A 500 surfaces as AuthException carrying the server's message, and the stored token is
        // left untouched.
        val err = assertThrows(AuthException::class.java) { runBlocking { client.profile() } }
        assertEquals("服务器繁忙", err.message)
        assertEquals("old", tokenStore.getAccess(LoginRole.Client))
    }
}
