/*
 * Drives one-to-one voice calls end to end under Robolectric. Each test signs in, launches
 * MainActivity and waits for the realtime client, then places, receives or lets time out a call
 * through WebRtcCallManager. The backend's operator endpoints act for the other party by answering
 * or placing calls. The test reads the backend's call and message maps under its lock to check
 * call status and the posted call record. Each step also checks the manager's phase and callId,
 * the ring player and the incoming-call notifications. An @After hook ends any leftover call,
 * because the manager is a shared object whose state carries over between tests.
 */
package com.evvofen.lovekaifa.ui.call

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.MainActivity
import com.evvofen.lovekaifa.StandIn
import com.evvofen.lovekaifa.core.CallRingPlayer
import com.evvofen.lovekaifa.core.IncomingCallChannels
import com.evvofen.lovekaifa.core.WebRtcCallManager
import com.evvofen.lovekaifa.core.WebRtcCallManager.Phase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubserver.StubServer
import stubserver.o
import stubserver.s

/**
 * One-to-one calls through MainActivity, WebRtcCallManager and WebRtcCallActivity against the
 * stand-in backend, whose operator entry plays the customer-service agent; the media engine runs on
 * the org.webrtc stand-in (stubs/webrtc).
 */
@RunWith(RobolectricTestRunner::class)
class WebRtcCallTest {
    companion object {
        /**
         * Written into the seed's webrtcConfig as ringTimeoutSeconds, so anUnansweredCallTimesOut
         * waits at most RING_SECONDS + 15 = 25 seconds for the cancel.
         */
        const val RING_SECONDS = 10
        // No update prompt; calls ring for RING_SECONDS.
        @ClassRule @JvmField val standIn = StandIn {
            val seed = StubServer.loadSeed()
            // Keeps the seeded webrtcConfig and overrides only ringTimeoutSeconds. Adding a pair
            // to a map replaces that key, so the other call settings keep their seeded values.
            val config = JsonObject(seed.o("webrtcConfig")!! + ("ringTimeoutSeconds" to JsonPrimitive(RING_SECONDS)))
            // Subtracting the key drops appVersions, and adding webrtcConfig replaces the seeded
            // entry with the edited one.
            JsonObject(seed - "appVersions" + ("webrtcConfig" to config))
        }
        val backend get() = standIn.backend
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<LoveKaifaApp>()
    private val http = OkHttpClient()
    /**
     * A getter, so each read sees the manager's current state rather than a value captured when
     * the test was built.
     */
    private val phase get() = WebRtcCallManager.uiState.value.phase

    @Before
    fun signedInAtHome() {
        // The device's ringtone: a 30-second sound the media player can play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        standIn.signIn(app)
        ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("首页"))
        // The app is online: its socket is up and the call settings are loaded.
        waitUntil { app.realtimeClient.ready.value }
    }

    /** A test that failed mid-call leaves no call behind for the next. */
    @After
    fun noCallLeft() {
        // hangup runs only while a call is still live. clearEnded runs in either case, so a call
        // that already ended is also cleared before the next test.
        if (WebRtcCallManager.isInCall()) WebRtcCallManager.hangup()
        WebRtcCallManager.clearEnded()
    }

    /** Waits for the app's state, letting the main thread run what the manager posts to it. */
    private fun waitUntil(ms: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Polls until at least one node matches, for up to 15 s. Unlike waitUntil, it does not idle
     * the main looper between polls.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Posts body as JSON to the backend's /stub/path, asserts the reply's code is "0" and returns
     * its data object. For example, "call" returns the new callId that the incoming-call test
     * reads.
     */
    private fun operator(path: String, body: String): JsonObject {
        val request = Request.Builder().url("${backend.origin}/stub/$path").post(body.toRequestBody("application/json".toMediaType())).build()
        val reply = http.newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
        // The whole reply is the assertion message, so a refused request shows what the backend
        // answered.
        assertEquals(reply.toString(), "0", reply.s("code"))
        return reply.o("data")!!
    }

    /**
     * Read under the backend's lock because the server's threads write the same maps. The !! fails
     * the test if callId is unknown.
     */
    private fun call(callId: String) = synchronized(backend) { backend.calls[callId]!! }

    /** The call record in the pending chat of the call [callId], once posted. */
    private fun record(callId: String) = synchronized(backend) {
        // Matches on the call's clientCallId rather than its callId and takes the last call-kind
        // content in the p:pd1 list. It returns null until the record is posted.
        backend.messages["p:pd1"]!!.map { it.o("content")!! }.lastOrNull { it.s("kind") == "call" && it.s("clientCallId") == call(callId).s("clientCallId") }
    }

    /** The call screen the manager opened. */
    private fun openedCallScreen() {
        // The manager starts WebRtcCallActivity on the application, so its intent is taken from
        // the shadow application and launched here by hand.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebRtcCallActivity::class.java.name, started.component!!.className)
        ActivityScenario.launch<WebRtcCallActivity>(started)
    }

    private fun incomingNotifications() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == IncomingCallChannels.INCOMING_CHANNEL_ID }

    @Test
    fun aCallToTheAgentIsAnsweredConnectsAndHangingUpPostsItsRecord() {
        // From the customer-service chat's attach panel.
        compose.onNodeWithText("消息").performClick()
        waitFor(hasTestTag("pending_row_pd1"))
        compose.onNodeWithTag("pending_row_pd1").performClick()
        waitFor(hasTestTag("chat_attach"))
        compose.onNodeWithTag("chat_attach").performClick()
        waitFor(hasText("语音通话"))
        compose.onNodeWithText("语音通话").performClick()
        openedCallScreen()
        waitFor(hasText("正在等待对方接受语音邀请…"))
        assertTrue(CallRingPlayer.isPlaying())
        // The callId appears in the manager's state only some time after the click, so it is read
        // after waiting, not right away.
        waitUntil { WebRtcCallManager.uiState.value.callId != null }
        val callId = WebRtcCallManager.uiState.value.callId!!

        // The operator answers as the agent. The app should then reach Connected, start counting
        // the duration and stop the ring.
        operator("answer-call", """{"callId":"$callId"}""")
        waitUntil { phase == Phase.Connected }
        // The screen counts the call's duration.
        waitFor(SemanticsMatcher("a duration") { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("""\d:\d\d""").matches(it.text) } })
        assertFalse(CallRingPlayer.isPlaying())
        // The backend's own status is polled separately from the app's phase, since the two are
        // updated independently.
        waitUntil { call(callId).s("status") == "connected" }

        compose.onNodeWithContentDescription("挂断").performClick()
        // Hanging up must both end the call on the backend and post a call record to the pending
        // chat; the test waits for both together.
        waitUntil { call(callId).s("status") == "ended" && record(callId) != null }
        assertEquals("completed", record(callId)!!.s("status"))
        waitUntil { phase == Phase.Idle }
    }

    @Test
    fun anIncomingCallRingsIsRejectedAndEnds() {
        // The operator places an audio call into pending session pd1; the callId in the reply is
        // later used to read the backend's record.
        val callId = operator("call", """{"fromUserId":"u_cs","callType":"audio","pendingId":"pd1"}""").s("callId")!!
        waitUntil { phase == Phase.Incoming }
        assertTrue(CallRingPlayer.isPlaying())
        // Exactly one notification on the incoming-call channel; incomingNotifications filters out
        // notifications on other channels.
        assertEquals(1, incomingNotifications().size)
        openedCallScreen()
        waitFor(hasText("邀请你语音通话"))
        waitFor(hasText("客服小美"))

        compose.onNodeWithContentDescription("拒绝").performClick()
        waitUntil { call(callId).s("status") == "rejected" }
        waitUntil { phase == Phase.Idle }
        assertFalse(CallRingPlayer.isPlaying())
        // Rejecting removes the incoming-call notification as well as stopping the ring.
        assertTrue(incomingNotifications().isEmpty())
    }

    @Test
    fun anUnansweredCallTimesOut() {
        // Started directly on the manager rather than from the chat, yet the manager still opens
        // the call screen that openedCallScreen expects.
        WebRtcCallManager.startCall(app, "u_cs", isVideo = false, pendingId = "pd1", peerName = "客服小美", peerRole = "cs")
        openedCallScreen()
        waitFor(hasText("正在等待对方接受语音邀请…"))
        waitUntil { WebRtcCallManager.uiState.value.callId != null }
        val callId = WebRtcCallManager.uiState.value.callId!!

        // With the ring timeout at 10 s, waiting 25 s leaves 15 s past the timeout for the backend
        // to cancel the call.
        waitUntil((RING_SECONDS + 15) * 1000L) { call(callId).s("status") == "cancelled" }
        waitUntil { record(callId) != null }
        // An unanswered call's record carries status cancelled, whereas the answered call in the
        // first test carries completed.
        assertEquals("cancelled", record(callId)!!.s("status"))
        waitUntil { phase == Phase.Idle }
        assertFalse(CallRingPlayer.isPlaying())
    }
}
