package com.evvofen.lovekaifa.ui.client

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.MainActivity
import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.data.LoginRole
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import stubserver.o
import stubserver.s

/** The customer-service chat's cards, attachments and voice, in the seeded session pd1 against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class CsChatPartTwoTest {
    companion object {
        const val PHONE = "13800000000"
        lateinit var backend: StubServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = StubServer(StubServer.loadSeed())
            System.setProperty(AppConfig.BACKEND_PROPERTY, backend.start())
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend.close()
            System.clearProperty(AppConfig.BACKEND_PROPERTY)
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<LoveKaifaApp>()

    @Before
    fun signIn() = runBlocking {
        app.tokenStore.clear()
        app.authRepository.sendSmsCode(LoginRole.Client, PHONE, "captcha-ok")
        app.authRepository.smsLogin(LoginRole.Client, PHONE, backend.lastSmsCode(PHONE)!!)
        Unit
    }

    /** The stand-in's operator entry. */
    private fun operator(path: String, body: JSONObject) {
        val request = Request.Builder().url("${backend.origin}/stub/$path").post(body.toString().toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) }
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun inChat(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("pending_chat_list"))

    private fun openChat(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("消息"))
        compose.onNodeWithText("消息").performClick()
        waitFor(hasTestTag("pending_row_pd1"))
        compose.waitUntil(15_000) { app.realtimeClient.ready.value }
        compose.onNodeWithTag("pending_row_pd1").performClick()
        // Earlier tests' cards may push the greeting out of view: the chat is open once its list has rows.
        waitFor(hasTestTag("chat_input"))
        compose.waitUntil(15_000) { compose.onAllNodes(hasAnyAncestor(hasTestTag("pending_chat_list"))).fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    @Test
    fun confirmingASpecCardAsksForTheRealNameThenOpensTheOrder() {
        openChat()
        operator("spec-card", JSONObject().put("pendingId", "pd1").put("projectName", "预约挂号 App 二期").put("estimatedPrice", "¥12000"))
        waitFor(inChat("预约挂号 App 二期"))
        compose.onNodeWithTag("spec_confirm").performClick()
        waitFor(hasText("提交认证"))
        val fields = compose.onAllNodes(hasSetTextAction() and hasTestTag("chat_input").not())
        fields[0].performTextInput("张三")
        fields[1].performTextInput("11010519491231002X")
        compose.onNodeWithText("提交认证").performClick()
        waitFor(hasText("我已完成"))
        val requestId = synchronized(backend) { backend.realNameRequests.values.single().s("requestId") }
        operator("real-name", JSONObject().put("requestId", requestId).put("approve", true))
        waitFor(hasText("认证成功"))
        compose.onNodeWithText("完成").performClick()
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
        val picked = compose.pickImageInChat(scenario, File(app.cacheDir, "chat.png"), 0xFF2563EB.toInt())
        // Stored by the stand-in with its upload, and shown sent in the thread.
        compose.waitUntil(15_000) { synchronized(backend) { backend.messages["p:pd1"].orEmpty().any { it.o("content")?.s("kind") == "image" } } }
        waitFor(hasTestTag("chat_media") and hasAnyAncestor(hasTestTag("pending_chat_list")))
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("send_status"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        val src = synchronized(backend) { backend.messages["p:pd1"]!!.last { it.o("content")?.s("kind") == "image" }.o("content")!!.s("src")!! }
        val served = OkHttpClient().newCall(Request.Builder().url(backend.origin + src).build()).execute().use { it.body!!.bytes() }
        assertTrue(served.contentEquals(picked.readBytes()))
    }
}
