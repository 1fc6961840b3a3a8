package com.evvofen.lovekaifa

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.core.MediaUrl
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.core.TokenStore
import com.evvofen.lovekaifa.data.ApiHttp
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.LoginRole
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer

/** The app's own repositories against the stand-in backend (stubs/server), started in-process. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StandInBackendTest {
    private val server = StubServer(StubServer.loadSeed())
    private lateinit var tokens: TokenStore
    private lateinit var auth: AuthRepository

    @Before
    fun setUp() = runBlocking {
        // The repositories read the setting in their constructors, so it is set first.
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.start())
        tokens = TokenStore(ApplicationProvider.getApplicationContext()).also { it.clear() }
        auth = AuthRepository(tokens)
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(AppConfig.BACKEND_PROPERTY)
    }

    private suspend fun login(phone: String = "13800000000") = auth.run {
        sendSmsCode(LoginRole.Client, phone, "captcha-ok")
        smsLogin(LoginRole.Client, phone, server.lastSmsCode(phone)!!)
    }

    @Test
    fun smsLoginThenProfile() = runBlocking {
        assertEquals("u_client", login().userId)
        val profile = ClientRepository(ApiHttp(tokens)).profile()
        assertEquals("13800000000", profile.phone)
        assertEquals("张先生", profile.name)
    }

    @Test
    fun pendingMessageComesBackAsAckAndBroadcast() = runBlocking {
        login()
        val realtime = RealtimeClient({ tokens.getAccess(LoginRole.Client) })
        val frames = async(start = CoroutineStart.UNDISPATCHED) {
            realtime.events.filter { it.optString("type") in setOf("ack", "message_broadcast") }.take(2).toList()
        }
        realtime.connect()
        realtime.sendPendingText("pd1", "你好", clientMsgId = "t-1")
        val (broadcast, ack) = withTimeout(10_000) { frames.await() }.sortedBy { it.optString("type") == "ack" }.map { it.getJSONObject("payload") }
        realtime.disconnect()
        assertEquals("t-1", ack.getString("clientMsgId"))
        assertEquals(ack.getString("messageId"), broadcast.getString("messageId"))
        assertEquals("pd1", broadcast.getString("pendingId"))
        assertEquals("你好", broadcast.getJSONObject("content").getString("text"))
        assertEquals(ack.getString("messageId"), ClientRepository(ApiHttp(tokens)).pendingMessages("pd1").list.last().messageId)
    }

    @Test
    fun uploadComesBackByItsUrl() = runBlocking {
        login()
        val bytes = "stand-in upload \u0000\u00ff".toByteArray()
        val url = ClientRepository(ApiHttp(tokens)).uploadFile(bytes, "note.bin", "application/octet-stream").url
        val fetched = withContext(Dispatchers.IO) {
            OkHttpClient().newCall(Request.Builder().url(MediaUrl.resolveAbsolute(url)!!).build()).execute().use { it.body!!.bytes() }
        }
        assertArrayEquals(bytes, fetched)
    }
}
