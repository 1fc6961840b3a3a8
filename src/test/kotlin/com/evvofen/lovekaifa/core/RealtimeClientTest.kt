package com.evvofen.lovekaifa.core

import android.app.Application
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RealtimeClientTest {
    private val server = MockWebServer()
    private val frames = LinkedBlockingQueue<JSONObject>()
    private val sockets = LinkedBlockingQueue<WebSocket>()

    @After
    fun tearDown() = server.shutdown()

    private fun nextFrame() = frames.poll(20, TimeUnit.SECONDS)

    @Test
    fun authGoesFirstAndOtherFramesWaitForAuthOk() {
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        }))
        server.start()
        val client = RealtimeClient({ "tok" }, wsUrl = server.url("/ws").toString().replace("http", "ws"))
        client.connect()

        val auth = nextFrame()
        assertEquals("auth", auth.getString("type"))
        assertEquals("tok", auth.getJSONObject("payload").getString("token"))
        client.sendPendingText("p1", "hello")
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS))

        sockets.poll(20, TimeUnit.SECONDS)!!.send("""{"type":"auth_ok","payload":{"userId":"u1"}}""")
        val message = nextFrame()
        assertEquals("message", message.getString("type"))
        assertEquals("p1", message.getJSONObject("payload").getString("pendingId"))
        assertEquals("hello", message.getJSONObject("payload").getJSONObject("content").getString("text"))
        client.disconnect()
    }
}
