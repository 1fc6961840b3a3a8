/*
 * Tests the Messages tab and the customer-service chat of the seeded pending session pd1, running
 * MainActivity under Robolectric against a StandIn backend with its default seed. Backend-side
 * events are injected by posting JSON to /stub endpoints with OkHttp, and the UI is then polled
 * until they arrive. openMessages waits both for pd1's row and for realtimeClient.ready, so events
 * injected after it are delivered live; openChat goes on into pd1's chat. send waits for the sent
 * text and then for every send_status node to disappear, so each send is acknowledged before the
 * test continues.
 */
package com.evvofen.lovekaifa.ui.client

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.MainActivity
import com.evvofen.lovekaifa.StandIn
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.CallRecordRequest
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Messages tab and the customer-service chat of the seeded session pd1, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class MessagesAndChatTest {
    companion object {
        const val PHONE = StandIn.PHONE
        @ClassRule @JvmField val standIn = StandIn()
        val backend get() = standIn.backend
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<LoveKaifaApp>()

    @Before
    fun signIn() = standIn.signIn(app)

    /** The agent writes in pd1 through the stand-in's operator entry. */
    private fun agentSays(text: String) {
        val body = JSONObject().put("pendingId", "pd1").put("text", text).toString()
        val request = Request.Builder().url("${backend.origin}/stub/cs-message").post(body.toRequestBody("application/json".toMediaType())).build()
        // check throws when the backend rejects the post, so a failed injection fails the test
        // here rather than at a later wait.
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    // Unmerged: a row's click merges its badge into the row.
    private fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().size

    /** In the chat's list (the Messages list stays composed beneath the chat). */
    private fun inChat(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("pending_chat_list"))

    private fun openMessages(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("消息"))
        compose.onNodeWithText("消息").performClick()
        waitFor(hasTestTag("pending_row_pd1"))
        // Events posted before the realtime connection is ready could be missed, so this wait must
        // come before any injection.
        compose.waitUntil(15_000) { app.realtimeClient.ready.value }
        return scenario
    }

    private fun openChat() {
        openMessages()
        compose.onNodeWithTag("pending_row_pd1").performClick()
        // The seeded greeting appearing in the chat list shows that the history has loaded.
        waitFor(inChat("您好，我是客服小美，请问需要支持哪些平台？"))
    }

    private fun send(text: String) {
        compose.onNodeWithTag("chat_input").performTextInput(text)
        compose.onNodeWithTag("chat_send").performClick()
        waitFor(inChat(text))
        // Marked sent on the ack: the status beside it is gone.
        compose.waitUntil(15_000) { count(hasTestTag("send_status")) == 0 }
    }

    @Test
    fun theMessagesTabListsTheSeededSessionAndGroup() {
        openMessages()
        waitFor(hasText("客服小美"))
        compose.onNodeWithText("项目群").performClick()
        waitFor(hasText("社区团购小程序 项目群"))
    }

    @Test
    fun aTextSentInTheChatIsAcknowledgedAndShownOnce() {
        openChat()
        send("需要安卓和苹果两个平台")
        // Exactly one: the acknowledged message is not shown a second time.
        assertEquals(1, count(inChat("需要安卓和苹果两个平台")))
        // Two identical missed-call records, posted as the call manager posts them (clientMsgIds this chat never sent), both show.
        repeat(2) { runBlocking { app.clientRepository.postPendingCallRecord("pd1", CallRecordRequest("audio", "cancelled", clientMsgId = RealtimeClient.newClientMsgId())) } }
        // Both must show, so records with different clientMsgIds stay separate even though their
        // content is identical.
        compose.waitUntil(15_000) { count(inChat("未接通")) == 2 }
    }

    @Test
    fun anAgentMessageArrivesLiveAndCountsAsUnreadUntilOpened() {
        openMessages()
        agentSays("需求方案已经整理好了")
        waitFor(hasText("需求方案已经整理好了"))
        // The badge text is a child of unread_badge; it is counted in the unmerged tree because
        // the row's click merges the badge into the row.
        compose.waitUntil(15_000) { count(hasText("1") and hasParent(hasTestTag("unread_badge"))) == 1 }
        compose.onNodeWithTag("pending_row_pd1").performClick()
        waitFor(hasTestTag("chat_input"))
        compose.onNodeWithTag("pending_chat_back").performClick()
        compose.waitUntil(15_000) { count(hasTestTag("chat_input")) == 0 }
        // After opening and leaving the chat, no unread badge remains anywhere.
        assertEquals(0, count(hasTestTag("unread_badge")))
    }

    @Test
    fun oneOwnMessageRecalledShowsAsRecalled() {
        openChat()
        send("这条发错了")
        // A long press on the own bubble opens the menu that holds the recall action.
        compose.onNode(inChat("这条发错了")).performTouchInput { longClick() }
        compose.onNodeWithText("撤回").performClick()
        waitFor(inChat("消息已撤回"))
        // The recalled text no longer shows; only the placeholder remains.
        assertEquals(0, count(inChat("这条发错了")))
    }

    @Test
    fun olderMessagesLoadOnScrollingUp() {
        // More than the first page of 30 after the seeded greeting.
        repeat(35) { agentSays("进度说明 ${it + 1}") }
        openMessages()
        compose.onNodeWithTag("pending_row_pd1").performClick()
        waitFor(inChat("进度说明 35"))
        // The rowCount of CollectionInfo reports how many items the chat list holds, not how many
        // are on screen.
        fun rows() = compose.onNodeWithTag("pending_chat_list").fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount
        // The first page stops at 30 even though more messages exist.
        assertEquals(30, rows())
        val oldest = inChat("你好，我想做一个预约挂号的 App")
        // At most 40 swipes, and none once the oldest seeded message is composed; if it never
        // loads, the test fails at waitFor instead of looping forever.
        repeat(40) {
            if (count(oldest) == 0) compose.onNodeWithTag("pending_chat_list").performTouchInput { swipeDown() }
        }
        waitFor(oldest)
        assertTrue(rows() > 30)
    }

    @Test
    fun aMessageWhileInTheBackgroundIsNotifiedAndItsTapOpensTheChat() {
        // Notifications are posted only with this permission granted on the shadowed application.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = openMessages()
        // Dropping to CREATED stops the activity, which puts the app in the background.
        scenario.moveToState(Lifecycle.State.CREATED)
        agentSays("报价单已发送，请查收")
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        compose.waitUntil(15_000) { notifications.allNotifications.isNotEmpty() }
        // single() asserts exactly one notification; savedIntent is the Intent wrapped in its
        // content PendingIntent.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals("pd1", tap.getStringExtra("pending_id"))
        scenario.close()
        // Relaunching with that intent stands for tapping the notification; the chat should open
        // directly.
        ActivityScenario.launch<MainActivity>(tap)
        waitFor(hasTestTag("chat_input"))
        waitFor(inChat("报价单已发送，请查收"))
    }

    @Test
    fun aGroupMessageStaysOutOfThePrivateChat() {
        openMessages()
        compose.onNodeWithTag("pending_row_pd1").performClick()
        waitFor(hasTestTag("chat_input"))
        // The developer writes in the client's project group, then the agent here.
        val body = JSONObject().put("projectId", "p1").put("content", JSONObject().put("kind", "text").put("text", "群里的进度更新")).toString()
        // The developer's message goes to project p1's group, not to pd1.
        OkHttpClient().newCall(Request.Builder().url("${backend.origin}/stub/developer-message").post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { check(it.isSuccessful) }
        agentSays("这边是客服的消息")
        // Waiting for the agent's later message gives the earlier group message time to arrive, so
        // a count of 0 is meaningful.
        waitFor(inChat("这边是客服的消息"))
        assertEquals(0, count(inChat("群里的进度更新")))
    }
}
