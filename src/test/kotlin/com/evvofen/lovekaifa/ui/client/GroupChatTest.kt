/*
 * Exercises project group g1 end to end. Each test signs in, launches MainActivity and opens the
 * group from the messages tab once the realtime client is ready. It then sends text, an image or a
 * voice, or has the backend's operator endpoints act as the developer. Assertions read the
 * backend's g:g1 message list under its lock. UI checks look only for nodes under group_chat_list
 * or group_info_list, so the same text elsewhere on screen is ignored.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.MainActivity
import com.evvofen.lovekaifa.StandIn
import com.evvofen.lovekaifa.data.CallRecordRequest
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.o
import stubserver.s

/** The chat of the seeded project group g1 (project p1) and its info page, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    companion object {
        @ClassRule @JvmField val standIn = StandIn()
        val backend get() = standIn.backend
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<LoveKaifaApp>()

    @Before
    fun signIn() = standIn.signIn(app)

    /** The developer's side, through the stand-in's operator entry. */
    private fun operator(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url("${backend.origin}/stub/$path").post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // Fails on any non-2xx status and returns the whole reply, so callers can read created ids
        // and dates from its data object.
        return OkHttpClient().newCall(request).execute().use { check(it.isSuccessful); JSONObject(it.body!!.string()) }
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Counts in the unmerged tree, where markers merged into a bubble's node are still separate
     * nodes.
     */
    private fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().size

    private fun inChat(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("group_chat_list"))

    private fun openGroup(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("消息"))
        compose.onNodeWithText("消息").performClick()
        compose.onNodeWithText("项目群").performClick()
        waitFor(hasTestTag("group_row_g1"))
        compose.waitUntil(15_000) { app.realtimeClient.ready.value }
        compose.onNodeWithTag("group_row_g1").performClick()
        waitFor(hasTestTag("group_chat_list"))
        return scenario
    }

    private fun openInfo() {
        compose.onNodeWithTag("group_chat_more").performClick()
        waitFor(hasTestTag("group_info_list"))
    }

    private fun inInfo(matcher: SemanticsMatcher) = matcher and hasAnyAncestor(hasTestTag("group_info_list"))

    @Test
    fun aTextSentInTheGroupIsAcknowledgedAndShownOnce() {
        openGroup()
        compose.onNodeWithTag("chat_input").performTextInput("今天的进度怎么样？")
        compose.onNodeWithTag("chat_send").performClick()
        waitFor(inChat("今天的进度怎么样？"))
        // The count is taken only after every send_status marker is gone, so the one-copy
        // assertion covers the message after its acknowledgement.
        compose.waitUntil(15_000) { count(hasTestTag("send_status")) == 0 }
        assertEquals(1, count(inChat("今天的进度怎么样？")))
        // Two identical call records without a clientMsgId, as from another device, both show.
        repeat(2) { runBlocking { app.clientRepository.postGroupCallRecord("g1", CallRecordRequest("audio", "cancelled")) } }
        // The two records are identical, and both must show, so the count has to reach 2.
        compose.waitUntil(15_000) { count(inChat("未接通")) == 2 }
    }

    @Test
    fun aDevelopersProgressReportIsConfirmedAndTheReviewReachesTheChat() {
        // The report is created before the group opens, so its card is already part of the thread
        // the app loads.
        val report = operator("progress-report", JSONObject().put("projectId", "p1").put("summary", "完成团长后台的订单管理"))
        // The card's tag includes the reportId from the reply, which scopes the confirm button to
        // this report rather than any other.
        val card = hasTestTag("progress_report_" + report.getJSONObject("data").getString("reportId")) and
            hasAnyAncestor(hasTestTag("group_chat_list"))
        openGroup()
        waitFor(card)
        compose.onNode(hasTestTag("progress_confirm") and hasAnyAncestor(card)).performClick()
        // The confirmation text quotes the report's date as the backend returned it.
        waitFor(inChat("已确认 " + report.getJSONObject("data").getString("date") + " 的进度汇报"))
    }

    @Test
    fun theInfoPageListsTheMembersAndConfirmsCompletion() {
        openGroup()
        openInfo()
        waitFor(inInfo(hasText("开发者阿杰")))
        waitFor(inInfo(hasText("客服小美")))
        // The developer asks for acceptance while the page is open; the page follows the group's update.
        operator("completion-request", JSONObject().put("projectId", "p1"))
        // performScrollToNode throws while no child matches, and runCatching turns that into a
        // retry until the confirm button appears.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("group_info_list").performScrollToNode(hasTestTag("confirm_completion")) }.isSuccess }
        compose.onNodeWithTag("confirm_completion").performClick()
        waitFor(inInfo(hasText("项目已验收")))
    }

    /**
     * Media nodes inside the group thread only, so the image viewer's own image does not count.
     */
    private val media = hasTestTag("chat_media") and hasAnyAncestor(hasTestTag("group_chat_list"))

    @Test
    fun anImagePickedInTheGroupUploadsShowsAndOpensTheViewer() {
        val scenario = openGroup()
        val picked = compose.pickImageInChat(scenario, File(app.cacheDir, "group.png"), 0xFF16A34A.toInt())
        // Stored in the group with its upload, shown sent in the thread, and opened in the viewer.
        val image = { synchronized(backend) { backend.messages["g:g1"].orEmpty().lastOrNull { it.s("authorRole") == "client" && it.o("content")?.s("kind") == "image" } } }
        compose.waitUntil(15_000) { image() != null }
        waitFor(media)
        compose.waitUntil(15_000) { count(hasTestTag("send_status")) == 0 }
        // The src is a path on the backend's origin, and fetching it must return the picked PNG's
        // bytes unchanged.
        val served = OkHttpClient().newCall(Request.Builder().url(backend.origin + image()!!.o("content")!!.s("src")).build()).execute().use { it.body!!.bytes() }
        assertTrue(served.contentEquals(picked.readBytes()))
        // The last media node is the one just sent, and clicking it must open the viewer with its
        // close control.
        compose.onAllNodes(media).onLast().performClick()
        waitFor(hasContentDescription("关闭"))
    }

    @Test
    fun anImageFromTheDeveloperShowsAsAnImage() {
        openGroup()
        operator("developer-message", JSONObject().put("projectId", "p1").put("content", JSONObject().put("kind", "image").put("src", "/uploads/seed/cover.png")))
        // The developer's image stands on the left, where others' messages are.
        compose.waitUntil(15_000) {
            // A media node whose left edge lies before the list's horizontal centre counts as
            // placed on the left side.
            compose.onAllNodes(media).fetchSemanticsNodes().any { it.boundsInRoot.left < compose.onNodeWithTag("group_chat_list").fetchSemanticsNode().boundsInRoot.center.x }
        }
    }

    @Test
    @Config(shadows = [RecordingMic::class])
    fun aVoiceHeldToTalkInTheGroupIsStoredWithItsDurationAndShownAsABubble() {
        openGroup()
        compose.holdToTalkInChat()
        // Waits for a voice message with duration "3" and a src, matching the 3000 ms recording
        // RecordingMic leaves.
        compose.waitUntil(15_000) {
            synchronized(backend) { backend.messages["g:g1"].orEmpty().any { it.o("content")?.let { c -> c.s("kind") == "voice" && c.s("duration") == "3" && c.s("src") != null } == true } }
        }
        waitFor(hasText("3\"") and hasAnyAncestor(hasTestTag("chat_voice")) and hasAnyAncestor(hasTestTag("group_chat_list")))
    }
}
