/*
 * Exercises RealtimeClient against a MockWebServer that upgrades each enqueued request to a
 * WebSocket. The server-side listener parses every text frame the client sends into frames and
 * records every opened server socket in sockets. Tests read what the client wrote with nextFrame
 * and talk back through the polled socket. The four tests cover a disconnect that races the token
 * lookup, a reconnect after a 401 error frame that must wait for the refreshed token, in-order
 * delivery of 100 frames to a collector, and an auth frame that goes first while queued messages
 * wait for auth_ok.
 */
package com.evvofen.lovekaifa.core

import android.app.Application
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
    /**
     * The listener fills this on OkHttp's reader thread and the test thread drains it, so a
     * blocking queue hands frames across threads in arrival order.
     */
    private val frames = LinkedBlockingQueue<JSONObject>()
    private val sockets = LinkedBlockingQueue<WebSocket>()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Returns null after 20 seconds with no frame. Callers dereference the result directly, so a
     * missing frame shows up as a NullPointerException instead of a hang.
     */
    private fun nextFrame() = frames.poll(20, TimeUnit.SECONDS)

    /**
     * Each call queues one upgrade response, so a test enqueues one for every socket it expects
     * the client to open; the 401 test needs a second one for the reconnect.
     */
    private fun enqueueSocket() = server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
        // Echoes the client's close code so the closing handshake completes when the client
        // disconnects.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
    }))

    private fun wsUrl() = server.url("/ws").toString().replace("http", "ws")

    @Test
    fun aDisconnectWhileTheTokenIsAwaitedOpensNoSocket() {
        server.start()
        val token = CompletableDeferred<String>()
        val client = RealtimeClient({ token.await() }, wsUrl = wsUrl())
        client.connect()
        // disconnect runs while the token provider is still suspended on await. Completing the
        // token afterwards must not lead to a handshake, and the 500 ms sleep gives any stray
        // connect time to reach the server before requestCount is read.
        client.disconnect()
        token.complete("tok")
        Thread.sleep(500)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun anUnauthorizedSocketReconnectsOnlyWithTheRefreshedToken() {
        enqueueSocket()
        enqueueSocket()
        server.start()
        // Both lambdas capture this var, so the refresher's assignment changes what the provider
        // returns on the next connect.
        var token = "old"
        // The refresh takes longer than the first reconnect delay (1 s).
        val client = RealtimeClient({ token }, tokenRefresher = { delay(2_000); token = "new"; true }, wsUrl = wsUrl())
        client.connect()
        assertEquals("old", nextFrame().getJSONObject("payload").getString("token"))
        // A server-pushed error frame with code 401 is what sends the client into the refresh path
        // here.
        sockets.poll(20, TimeUnit.SECONDS)!!.send("""{"type":"error","payload":{"code":401,"message":"token expired"}}""")
        // If the client reconnected before the two-second refresh finished, this frame would still
        // carry old.
        assertEquals("new", nextFrame().getJSONObject("payload").getString("token"))
        client.disconnect()
    }

    @Test
    fun messagesReachCollectorsInTheOrderTheyCame() = runBlocking {
        enqueueSocket()
        server.start()
        val client = RealtimeClient({ "tok" }, wsUrl = wsUrl())
        // Undispatched, so the collector has subscribed before any frame can arrive.
        val received = CoroutineScope(Dispatchers.Default).async(start = CoroutineStart.UNDISPATCHED) {
            // Only frames of type n count, so other frames are skipped, and take(100) ends the
            // flow after the hundredth match so that toList returns.
            client.events.filter { it.optString("type") == "n" }.map { it.getInt("i") }.take(100).toList()
        }
        client.connect()
        // Consumes the auth frame. No auth_ok is ever sent, so the test expects inbound frames to
        // reach collectors without authentication.
        nextFrame()
        val socket = sockets.poll(20, TimeUnit.SECONDS)!!
        repeat(100) { socket.send("""{"type":"n","i":$it}""") }
        assertEquals((0 until 100).toList(), withTimeout(20_000) { received.await() })
        client.disconnect()
    }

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
        // A pending text sent before auth_ok must produce no frame within 300 ms. The frame that
        // arrives after auth_ok shows it was held, not dropped.
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS))

        sockets.poll(20, TimeUnit.SECONDS)!!.send("""{"type":"auth_ok","payload":{"userId":"u1"}}""")
        val message = nextFrame()
        assertEquals("message", message.getString("type"))
        // The queued message keeps its pendingId, and its text sits under content.text.
        assertEquals("p1", message.getJSONObject("payload").getString("pendingId"))
        assertEquals("hello", message.getJSONObject("payload").getJSONObject("content").getString("text"))
        client.disconnect()
    }
}
