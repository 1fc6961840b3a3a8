/*
 * Exercises the client's pending customer-service chat pd1 end to end. Each test signs in,
 * launches MainActivity and opens the chat from the messages tab. It then sends a voice, a camera
 * photo, a file or an image, or has the backend's operator endpoints push a spec or case card into
 * the chat. Helpers in ChatTestInputs answer the system pickers and provide the recording
 * microphone. stored polls the backend's p:pd1 message list under its lock until a message of the
 * given kind matches. UI checks are scoped to nodes inside pending_chat_list, so text elsewhere on
 * screen does not count.
 */
package com.evvofen.lovekaifa.ui.client

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.MainActivity
import com.evvofen.lovekaifa.StandIn
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.o
import stubserver.s

/** The customer-service chat's cards, attachments and voice, in the seeded session pd1 against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class CsChatPartTwoTest {
    companion object {
        const val PHONE = StandIn.PHONE
        /**
         * A class rule, so one backend serves every test here and messages from earlier tests stay
         * in pd1's history.
         */
        @ClassRule @JvmField val standIn = StandIn()
        val backend get() = standIn.backend
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<LoveKaifaApp>()

    @Before
    fun signIn() = standIn.signIn(app)

    /** The stand-in's operator entry. */
    private fun operator(path: String, body: JSONObject) {
        // Posts body to the backend's /stub/path and only checks for an HTTP success; the reply
        // body is not read.
        val request = Request.Builder().url("${backend.origin}/stub/$path").post(body.toString().toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Limits a text match to the chat's own list, so the same text in another element, such as a
     * dialog or viewer, does not satisfy it.
     */
    private fun inChat(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("pending_chat_list"))

    private fun openChat(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("消息"))
        compose.onNodeWithText("消息").performClick()
        waitFor(hasTestTag("pending_row_pd1"))
        // Waits for the realtime client as well as the session row, so the chat opens on a
        // connected app.
        compose.waitUntil(15_000) { app.realtimeClient.ready.value }
        compose.onNodeWithTag("pending_row_pd1").performClick()
        // Earlier tests' cards may push the greeting out of view: the chat is open once its list has rows.
        waitFor(hasTestTag("chat_input"))
        compose.waitUntil(15_000) { compose.onAllNodes(hasAnyAncestor(hasTestTag("pending_chat_list"))).fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    /**
     * Polls for up to 15 s for a p:pd1 message whose content kind equals kind and which also
     * passes match. Messages without content, or no list for pd1 at all, count as no match.
     */
    private fun stored(kind: String, match: (JsonObject) -> Boolean = { true }) = compose.waitUntil(15_000) {
        synchronized(backend) { backend.messages["p:pd1"].orEmpty().any { it.o("content")?.takeIf { c -> c.s("kind") == kind }?.let(match) == true } }
    }

    @Test
    @Config(shadows = [RecordingMic::class])
    fun aVoiceMessageIsSentWithItsDuration() {
        openChat()
        compose.holdToTalkInChat()
        // RecordingMic leaves a 3000 ms recording, so the stored duration is the string "3" and
        // the bubble shows 3" inside chat_voice.
        stored("voice") { it.s("duration") == "3" && it.s("src") != null }
        waitFor(hasText("3\"") and hasAnyAncestor(hasTestTag("chat_voice")))
    }

    @Test
    fun aPhotoTakenWithTheCameraIsSent() {
        // Granted up front so choosing the camera starts the capture intent directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // FileProvider keeps the roots it read first, under the data directory of an earlier test.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val scenario = openChat()
        // Answers the capture intent as a camera would: the photo is written to the EXTRA_OUTPUT
        // uri and the result carries no intent.
        compose.attachInChat(scenario, "拍摄", MediaStore.ACTION_IMAGE_CAPTURE) { shot ->
            // The camera app writes the photo where it is told.
            val out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            app.contentResolver.openOutputStream(out)!!.use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            null
        }
        // A camera shot is stored under a name starting with camera_, which tells it apart from
        // images picked in earlier tests.
        stored("image") { it.s("name")?.startsWith("camera_") == true }
        waitFor(hasTestTag("chat_media") and hasAnyAncestor(hasTestTag("pending_chat_list")))
    }

    @Test
    fun aFileBubbleOpensTheFileViewer() {
        val scenario = openChat()
        // The viewer check at the end looks for exactly this file name outside the chat list.
        val picked = File(app.cacheDir, "需求说明.txt").apply { writeText("登录、挂号、支付") }
        compose.attachInChat(scenario, "文件", Intent.ACTION_GET_CONTENT) { Intent().setData(Uri.fromFile(picked)) }
        stored("file")
        // Waits until no send_status node is left in the unmerged tree before clicking the bubble.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("send_status"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        // Takes the last file bubble, because earlier tests may have left others in the list.
        compose.onAllNodes(hasTestTag("chat_file") and hasAnyAncestor(hasTestTag("pending_chat_list"))).onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("文件预览"))
        // The name must appear outside pending_chat_list, so it is the viewer showing it and not
        // the bubble behind it.
        waitFor(hasText("需求说明.txt") and hasAnyAncestor(hasTestTag("pending_chat_list")).not())
    }

    @Test
    fun confirmingASpecCardAsksForTheRealNameThenOpensTheOrder() {
        openChat()
        operator("spec-card", JSONObject().put("pendingId", "pd1").put("projectName", "预约挂号 App 二期").put("estimatedPrice", "¥12000"))
        waitFor(inChat("预约挂号 App 二期"))
        compose.onNodeWithTag("spec_confirm").performClick()
        waitFor(hasText("提交认证"))
        // The form's text fields, excluding the chat input; they are filled in the order the form
        // lists them.
        val fields = compose.onAllNodes(hasSetTextAction() and hasTestTag("chat_input").not())
        fields[0].performTextInput("张三")
        fields[1].performTextInput("11010519491231002X")
        compose.onNodeWithText("提交认证").performClick()
        waitFor(hasText("我已完成"))
        // single() also asserts the backend holds exactly one real-name request, whose id the
        // operator then approves.
        val requestId = synchronized(backend) { backend.realNameRequests.values.single().s("requestId") }
        operator("real-name", JSONObject().put("requestId", requestId).put("approve", true))
        waitFor(hasText("认证成功"))
        compose.onNodeWithText("完成").performClick()
        // Matched as a substring of a longer label.
        waitFor(hasText("立即支付", substring = true))
    }

    @Test
    fun aCaseCardOpensTheTaggedCasesAndACase() {
        openChat()
        operator("case-card", JSONObject().put("pendingId", "pd1").put("tag", "小程序").put("title", "点餐类案例参考"))
        waitFor(inChat("点餐类案例参考"))
        compose.onNode(inChat("点餐类案例参考")).performClick()
        waitFor(hasText("匹配案例"))
        waitFor(hasText("社区二手交易"))
        compose.onNodeWithText("连锁餐饮点餐小程序").performClick()
        waitFor(hasText("门店扫码点餐，后厨实时出单。"))
    }

    @Test
    fun anImagePickedInTheChatUploadsAndShowsInTheThread() {
        val scenario = openChat()
        // The 8x8 PNG written to the cache dir is what the backend must serve back byte for byte.
        val picked = compose.pickImageInChat(scenario, File(app.cacheDir, "chat.png"), 0xFF2563EB.toInt())
        // Stored by the stand-in with its upload, and shown sent in the thread.
        stored("image")
        waitFor(hasTestTag("chat_media") and hasAnyAncestor(hasTestTag("pending_chat_list")))
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("send_status"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        // Takes the src of the newest image in p:pd1, since earlier tests in the class may have
        // stored others.
        val src = synchronized(backend) { backend.messages["p:pd1"]!!.last { it.o("content")?.s("kind") == "image" }.o("content")!!.s("src")!! }
        val served = OkHttpClient().newCall(Request.Builder().url(backend.origin + src).build()).execute().use { it.body!!.bytes() }
        // Compares the served upload with the picked file's bytes, so any change to the bytes on
        // the way fails the test.
        assertTrue(served.contentEquals(picked.readBytes()))
    }
}
