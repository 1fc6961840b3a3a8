/*
 * Tests group audio calls in group g1 from end to end. The app is signed in through the StandIn
 * rule and opens the group chat from the message tab. The tests poll WebRtcGroupCallManager's
 * uiState, while the /stub operator endpoints make the other members start, join and leave calls
 * on the backend. The manager starts WebRtcGroupCallActivity with an intent, which
 * openedCallScreen takes from Robolectric's record and launches. Covered are an outgoing call that
 * two members join, one leaves and the host ends; an incoming call that rings and is joined; and a
 * rejected call joined later from the chat.
 */
package com.evvofen.lovekaifa.ui.call

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.MainActivity
import com.evvofen.lovekaifa.StandIn
import com.evvofen.lovekaifa.core.CallRingPlayer
import com.evvofen.lovekaifa.core.WebRtcGroupCallManager
import com.evvofen.lovekaifa.core.WebRtcGroupCallManager.Phase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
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
import stubserver.o
import stubserver.s
import stubserver.set

/**
 * Group calls in the seeded project group g1 (the client, the developer u_dev and the agent u_cs)
 * through MainActivity, the group chat, WebRtcGroupCallManager and WebRtcGroupCallActivity; the
 * stand-in's operator entry plays the other members, and the mesh runs on the org.webrtc stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GroupCallTest {
    companion object {
        /**
         * One backend is shared by every test of the class, which is why noCallLeft marks every
         * backend call ended after each test.
         */
        @ClassRule @JvmField val standIn = StandIn(StandIn::seedWithoutUpdate)
        val backend get() = standIn.backend
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<LoveKaifaApp>()
    private val http = OkHttpClient()
    private val ui get() = WebRtcGroupCallManager.uiState.value

    @Before
    fun signedInInTheGroupChat() {
        // Every MediaPlayer source reports a 30000 ms duration with no preparation delay, so the
        // ring player can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        standIn.signIn(app)
        ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("消息"))
        // Waits for realtimeClient.ready so the app is connected before the chat opens and before
        // operator calls push events to it.
        waitUntil { app.realtimeClient.ready.value }
        compose.onNodeWithText("消息").performClick()
        compose.onNodeWithText("项目群").performClick()
        waitFor(hasTestTag("group_row_g1"))
        compose.onNodeWithTag("group_row_g1").performClick()
        waitFor(hasTestTag("group_chat_list"))
    }

    /** No call is left behind for the next test, here or on the stand-in. */
    @After
    fun noCallLeft() {
        // Leaves only when a call is still running. clearEnded then resets the manager for the
        // next test.
        if (WebRtcGroupCallManager.isInCall()) WebRtcGroupCallManager.hangupOrLeave()
        WebRtcGroupCallManager.clearEnded()
        // Takes the backend's own monitor, the same lock call() takes while reading a call.
        synchronized(backend) { backend.groupCalls.values.forEach { it["status"] = "ended" } }
    }

    private fun waitUntil(ms: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    private fun operator(path: String, body: String): JsonObject {
        val request = Request.Builder().url("${backend.origin}/stub/$path").post(body.toRequestBody("application/json".toMediaType())).build()
        val reply = http.newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
        // Fails with the whole reply as its message unless the code is 0.
        assertEquals(reply.toString(), "0", reply.s("code"))
        return reply.o("data")!!
    }

    /**
     * The !! fails if the backend doesn't know the callId.
     */
    private fun call(callId: String) = synchronized(backend) { backend.groupCalls[callId]!! }

    /** The group call screen the manager opened. */
    private fun openedCallScreen() {
        // Takes the next recorded activity start. It must be the call activity, so any other start
        // recorded first fails the test.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebRtcGroupCallActivity::class.java.name, started.component!!.className)
        ActivityScenario.launch<WebRtcGroupCallActivity>(started)
    }

    /**
     * The name must sit inside group_call_grid, so the same name elsewhere on screen doesn't
     * match.
     */
    private fun tile(name: String) = hasText(name) and hasAnyAncestor(hasTestTag("group_call_grid"))

    /**
     * False while the member has no entry or its media isn't connected yet.
     */
    private fun connected(userId: String) = ui.participants.any { it.userId == userId && it.mediaConnected }

    @Test
    fun theClientStartsACallMembersJoinOneLeavesAndTheHostEndsIt() {
        compose.onNodeWithTag("group_call_start").performClick()
        waitFor(hasText("语音通话"))
        compose.onNodeWithText("语音通话").performClick()
        openedCallScreen()
        waitFor(hasText("正在呼叫群成员…"))
        waitUntil { ui.callId != null }
        // The manager gets a callId only after the start reaches the backend, so the wait comes
        // before the read.
        val callId = ui.callId!!

        operator("group-call-join", """{"callId":"$callId","userId":"u_dev"}""")
        operator("group-call-join", """{"callId":"$callId","userId":"u_cs"}""")
        // Both joins must show up as connected media in the mesh before the phase counts as
        // InCall.
        waitUntil { ui.phase == Phase.InCall && connected("u_dev") && connected("u_cs") }
        // The count of 3 includes the client and both joined members.
        waitFor(hasText("3 人在会", substring = true))
        waitGone(hasText("呼叫中…"))
        waitFor(tile("开发者阿杰"))
        waitFor(tile("客服小美"))

        operator("group-call-leave", """{"callId":"$callId","userId":"u_cs"}""")
        // The leaving member's tile disappears and the count drops to 2.
        waitGone(tile("客服小美"))
        waitFor(hasText("2 人在会", substring = true))

        compose.onNodeWithContentDescription("结束").performClick()
        waitUntil { call(callId).s("status") == "ended" }
        // Ending from the host's side closes the call on the backend with endReason host_ended.
        assertEquals("host_ended", call(callId).s("endReason"))
        waitUntil { ui.phase == Phase.Idle }
    }

    @Test
    fun aCallStartedByAMemberRingsAndIsJoined() {
        // The operator returns the callId of the call u_dev started.
        val callId = operator("group-call-start", """{"groupId":"g1","fromUserId":"u_dev","callType":"audio"}""").s("callId")!!
        waitUntil { ui.phase == Phase.Incoming }
        // The incoming phase plays the ring, and joining is expected to stop it.
        assertTrue(CallRingPlayer.isPlaying())
        openedCallScreen()
        waitFor(hasText("邀请你加入群语音通话"))
        waitFor(hasText("开发者阿杰"))

        compose.onNodeWithContentDescription("加入").performClick()
        waitUntil { ui.phase == Phase.InCall && connected("u_dev") }
        assertFalse(CallRingPlayer.isPlaying())
        // The call turns active on the backend once the client has joined.
        waitUntil { call(callId).s("status") == "active" }
        waitFor(hasText("2 人在会", substring = true))

        compose.onNodeWithContentDescription("离开").performClick()
        waitUntil { ui.phase == Phase.Idle }
        // Leaving as a member who did not start the call keeps it active on the backend, unlike
        // the host ending it in the first test.
        assertEquals("active", call(callId).s("status"))
    }

    @Test
    fun aRejectedCallShowsInTheGroupChatAndIsJoinedFromThere() {
        operator("group-call-start", """{"groupId":"g1","fromUserId":"u_dev","callType":"audio"}""")
        waitUntil { ui.phase == Phase.Incoming }
        openedCallScreen()
        // Rejecting stops the ring and returns the manager to Idle.
        compose.onNodeWithContentDescription("拒绝").performClick()
        waitUntil { ui.phase == Phase.Idle }
        assertFalse(CallRingPlayer.isPlaying())

        // The rejected call is still open, so the group chat offers a join button for it.
        waitFor(hasTestTag("group_call_join"))
        compose.onNodeWithTag("group_call_join").performClick()
        waitUntil { WebRtcGroupCallManager.isInCall() }
        // Joining from the chat starts the call activity again, which is taken from the record as
        // before.
        openedCallScreen()
        waitUntil { ui.phase == Phase.InCall && connected("u_dev") }
        waitFor(hasText("2 人在会", substring = true))
    }
}
