/*
 * Tests the order list and order detail screens, composed directly in a bare ComponentActivity,
 * with a real ClientRepository against a fresh StubServer for each test. setUp starts the server,
 * points AppConfig's backend property at its origin, clears tokens and logs in with the SMS code
 * read back from the server, then builds the repository on those tokens. tearDown closes the
 * server and clears the property. Tests change server state through markPaid or /stub endpoints
 * and check the server's payments and refunds maps under its monitor.
 */
package com.evvofen.lovekaifa.ui.client

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.core.AppConfig
import com.evvofen.lovekaifa.core.TokenStore
import com.evvofen.lovekaifa.data.ApiHttp
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.ClientPaymentOrder
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.LoginRole
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.StubServer

/** The order screens with the real ClientRepository against the stand-in; its seed has the unpaid order po1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrdersTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * JUnit builds a new instance for each test, so each test gets its own server loaded with a
     * fresh seed.
     */
    private val server = StubServer(StubServer.loadSeed())
    private lateinit var origin: String
    private lateinit var repo: ClientRepository

    @Before
    fun setUp() = runBlocking {
        origin = server.start()
        // Set before any request is made, so ApiHttp reaches this test's server.
        System.setProperty(AppConfig.BACKEND_PROPERTY, origin)
        val tokens = TokenStore(ApplicationProvider.getApplicationContext()).also { it.clear() }
        AuthRepository(tokens).run {
            // Logs in with the last code the server issued to PHONE; the !! fails setup if no code
            // was sent.
            sendSmsCode(LoginRole.Client, PHONE, "captcha-ok")
            smsLogin(LoginRole.Client, PHONE, server.lastSmsCode(PHONE)!!)
        }
        repo = ClientRepository(ApiHttp(tokens))
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(AppConfig.BACKEND_PROPERTY)
    }

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The !! throws if the id is missing from payments or has no status.
     */
    private fun orderStatus(id: String) = synchronized(server) { server.payments[id]!!["status"]!!.jsonPrimitive.content }

    @Test
    fun theListFiltersByStatusAndCancelsAnUnpaidOrderAfterAsking() {
        // A second unpaid order beside po1, from a spec card the agent sends in pd1
        OkHttpClient().newCall(
            Request.Builder().url("$origin/stub/spec-card")
                .post("""{"pendingId":"pd1","projectName":"预约挂号 App","estimatedPrice":"5000"}""".toRequestBody("application/json".toMediaType()))
                .build(),
        ).execute().close()
        // Confirming pd1 creates the second unpaid order; its paymentOrderId is kept to check the
        // cancellation later.
        val unpaid = runBlocking { repo.confirmFinal("pd1") }
        // A state value, so flipping it recomposes the list as if a detail had opened and then
        // closed.
        val detailOpen = mutableStateOf(false)
        compose.setContent { OrderListScreen(repo, onBack = {}, onOpenOrder = {}, detailOpen = detailOpen.value) }
        waitForText("预约挂号 App")
        compose.onNodeWithText("社区团购小程序").assertExists()

        // po1 is paid while its detail is open; the list reloads as the detail closes.
        detailOpen.value = true
        // The open state is composed before the server change, so the reload happens on close.
        compose.waitForIdle()
        server.markPaid("po1")
        detailOpen.value = false
        // With the paid filter applied, po1 shows and the new unpaid order is filtered out.
        compose.onAllNodesWithText("已支付").onFirst().performClick() // the filter row comes first
        waitForText("社区团购小程序")
        compose.onNodeWithText("预约挂号 App").assertDoesNotExist()

        // The unpaid filter leaves only the order created above.
        compose.onAllNodesWithText("待支付").onFirst().performClick()
        compose.onNodeWithText("社区团购小程序").assertDoesNotExist()
        compose.onNodeWithText("取消订单").performClick()
        compose.onNodeWithText("确定取消").performClick()
        waitForText("暂无订单")
        // The cancellation reached the server and did not only hide the row.
        assertEquals("cancelled", orderStatus(unpaid.paymentOrderId!!))
    }

    @Test
    fun payingLeavesTheOrderUnpaidUntilTheStandInMarksItPaid() {
        val paid = mutableListOf<ClientPaymentOrder>()
        // onPaid collects every order it reports, so the test can check both its count and its
        // status.
        compose.setContent { OrderDetailScreen(repo, "po1", onBack = {}, onPaid = { paid += it }) }
        waitForText("支付宝")
        // Substring match, because the button's label holds more than these words; scrolling first
        // makes the button reachable.
        compose.onNodeWithText("立即支付", substring = true).performScrollTo().performClick()

        // The pay page opens in a browser; the poll after it ends with the order still unpaid.
        compose.waitUntil(15_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val browser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser is pointed at the server's pay page for po1.
        assertEquals("$origin/stub/pay/po1", browser.dataString)
        waitForText("立即支付")
        compose.onNodeWithText("待支付").assertExists()
        assertTrue(paid.isEmpty())
        assertEquals("unpaid", orderStatus("po1"))

        // Paid meanwhile; coming back to the app from the pay page shows it.
        server.markPaid("po1")
        // STARTED, then RESUMED, replays a return from the browser; the screen is expected to
        // reload the order on resume.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("已支付")
        compose.waitUntil(15_000) { paid.isNotEmpty() }
        // single() also asserts that onPaid fired only once.
        assertEquals("paid", paid.single().status)
    }

    @Test
    fun aRefundWithTwoEvidenceImagesIsSubmittedAndItsStatusShows() {
        // Marked paid before composing, so the detail opens on a paid order.
        server.markPaid("po1")
        // Two images the picker hands back as content Uris, readable through the ContentResolver.
        val images = listOf("receipt1.png", "receipt2.png").map { Uri.parse("content://com.example.photos/images/$it") }
        // Each Uri's stream holds the bytes of its own string, so the two images differ and both
        // can be read.
        images.forEach { shadowOf(compose.activity.contentResolver).registerInputStream(it, ByteArrayInputStream(it.toString().toByteArray())) }
        compose.setContent { OrderDetailScreen(repo, "po1", onBack = {}, onPaid = {}) }
        waitForText("申请退款")
        compose.onNodeWithText("申请退款").performScrollTo().performClick()
        compose.onNodeWithText("添加图片").performScrollTo().performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Both Uris go into ClipData, as a multi-select picker returns them.
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, images[0]).apply { addItem(ClipData.Item(images[1])) } }
        // Runs on the UI thread, where the result is delivered to the launcher.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, picked) }
        // The counter shows 2 of a maximum of 9 images.
        waitForText("证据图片 2/9")
        compose.onNodeWithText("退款原因").performScrollTo().performTextInput("进度严重延期")
        compose.onNodeWithText("提交申请").performScrollTo().performClick()
        waitForText("核实中")
        val evidence = synchronized(server) { server.refunds.single()["evidence"]!!.jsonArray.map { it.jsonPrimitive.content } }
        assertEquals(2, evidence.size)
        // Both uploads are stored as server paths under /uploads/ with a .png extension.
        assertTrue(evidence.all { it.startsWith("/uploads/") && it.endsWith(".png") })
    }

    private companion object {
        const val PHONE = "13800000000"
    }
}
