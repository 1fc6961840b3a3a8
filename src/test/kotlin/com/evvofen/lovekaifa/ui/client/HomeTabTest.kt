/*
 * Tests the client's home dashboard, tag drawer and case detail screens against a MockWebServer.
 * setUp routes each /api/v1 path to fixed JSON, records the query of every development-cases
 * request in casePages, and builds a ClientRepository over ApiHttp with a saved client token.
 * Tests compose a single screen or the whole ClientShell and scroll its lazy list by index. They
 * then assert both what shows on screen and which pages were requested.
 */
package com.evvofen.lovekaifa.ui.client

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.core.TokenStore
import com.evvofen.lovekaifa.data.ApiHttp
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.LoginRole
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Home tab against a stand-in backend: 20 cases in pages of 12 (also for any tag but "Mini"); case 1 is tagged "Mini". */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val server = MockWebServer()
    /**
     * Synchronized because the server's dispatcher thread appends while the test thread reads.
     */
    private val casePages = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var tokenStore: TokenStore
    private lateinit var repo: ClientRepository

    /**
     * Wraps data in the envelope with code 0 that every successful reply here uses.
     */
    private fun ok(data: String) = MockResponse().setBody("""{"code":0,"data":$data}""")
    /**
     * Builds one case card's JSON from its number; for example, case(5) gives id "5", tag Web and
     * title "Case 5".
     */
    private fun case(id: Int, tag: String = "Web") = """{"id":"$id","tag":"$tag","cardTitle":"Case $id"}"""

    @Before
    fun setUp() = runBlocking {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // Strips the /api/v1/ prefix so branches match on the resource path; any unmatched
                // path gets a 404 that names it.
                return when (val path = url.encodedPath.removePrefix("/api/v1/")) {
                    "client/profile" -> ok("""{"userId":"u1","name":"Li Lei"}""")
                    "client/projects" -> ok("""{"list":[{"projectId":"p1","name":"Shop app","status":"in-progress"}],"total":1}""")
                    "client/pending" -> ok("""{"list":[],"total":0}""")
                    "client/groups" -> ok("""{"list":[{"groupId":"g1","name":"Shop group"}],"total":1}""")
                    "development-cases" -> {
                        casePages += url.query.orEmpty()
                        val page = url.queryParameter("page")!!.toInt()
                        // Tag Mini gets one tagged case. Otherwise, page 1 gives cases 1 to 12
                        // with case 1 tagged Mini, and any other page gives 13 to 20, so two pages
                        // hold all 20.
                        val list = when {
                            url.queryParameter("tag") == "Mini" -> listOf("""{"id":"t1","tag":"Mini","cardTitle":"Tagged case"}""")
                            page == 1 -> (1..12).map { if (it == 1) case(it, "Mini") else case(it) }
                            else -> (13..20).map { case(it) }
                        }
                        // A total of 20 against pages of 12 means page 1 holds 12 and page 2 the
                        // remaining 8.
                        val total = if (url.queryParameter("tag") == "Mini") 1 else 20
                        ok("""{"list":[${list.joinToString(",")}],"total":$total,"page":$page,"pageSize":12}""")
                    }
                    "development-cases/2" -> ok(
                        """{"id":"2","tag":"Web","headline":"Case two","contentBlocks":[{"type":"text","text":"Body of case two"}]}""",
                    )
                    "development-cases/7" -> ok(
                        """{"id":"7","headline":"Case seven","contentBlocks":[{"type":"image","url":"${server.url("/img/seven.png")}","caption":"Screen shot"}]}""",
                    )
                    else -> MockResponse().setResponseCode(404).setBody("""{"code":404,"message":"$path"}""")
                }
            }
        }
        server.start()
        tokenStore = TokenStore(ApplicationProvider.getApplicationContext())
        // Clears the store first so only this test's client tokens are present.
        tokenStore.clear()
        tokenStore.save(LoginRole.Client, access = "t", refresh = "r")
        // The base URL points at the server's /api/v1, the prefix the dispatcher strips.
        repo = ClientRepository(ApiHttp(tokenStore, baseUrl = server.url("/api/v1").toString()))
    }

    @After
    fun tearDown() = server.shutdown()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun showShell() = compose.setContent {
        // The realtime client is given a lambda that returns null, and the shell starts outside
        // the messages tab.
        ClientShell(repo, AuthRepository(tokenStore), RealtimeClient({ null }), onLoggedOut = {}, openMessages = false, openPendingId = null)
    }

    @Test
    fun dashboardShowsProfileAndCasesAndLoadsTheNextPageWhenScrolled() {
        compose.setContent { DashboardScreen(repo, { _, _ -> }, { _, _ -> }, onOpenCase = {}, onOpenTag = {}) }
        // The profile, the latest project and the cases load each on their own.
        listOf("Case 12", "Li Lei", "进行中的项目 1", "Shop app", "Shop group").forEach(::waitForText)
        // Before any scroll, no page-2 request has been made.
        assertFalse(casePages.any { it.startsWith("page=2") })

        // Scrolling to index 3 must lead to a page-2 request; its exact query is checked once Case
        // 20 shows.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(3)
        waitForText("Case 20")
        // The query string is compared whole, so the order page then pageSize is part of the
        // check.
        assertTrue(casePages.contains("page=2&pageSize=12"))
    }

    @Test
    fun aTagListsItsCases() {
        showShell()
        waitForText("Case 1")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        compose.onNodeWithText("Mini").performClick()
        waitForText("Tagged case")
        compose.onNodeWithText("匹配案例").assertExists()
        // A tagged request appends tag=Mini after page and pageSize.
        assertTrue(casePages.contains("page=1&pageSize=12&tag=Mini"))
    }

    @Test
    fun aTagsCasesLoadTheirNextPageWhenScrolledToTheEnd() {
        compose.setContent { CasesTagDrawerScreen(repo, "Web", onBack = {}, onOpenCase = {}) }
        waitForText("Case 1")
        assertFalse(casePages.any { it.startsWith("page=2") })

        // Scrolling to index 12, past the first page's 12 cases, must request page 2 with the
        // drawer's tag Web.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(12)
        compose.waitUntil(10_000) { casePages.contains("page=2&pageSize=12&tag=Web") }
        // The second page is laid out a moment after its request.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(20) }.isSuccess }
        // With all 20 cases loaded, the drawer shows its end-of-list text with the total.
        waitForText("已展示全部 20 个案例")
    }

    @Test
    fun aCaseOpensItsDetail() {
        showShell()
        waitForText("Case 2")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        compose.onNodeWithText("Case 2").performClick()
        waitForText("Body of case two")
    }

    @Test
    fun anImageOpensTheViewer() {
        // Case 7's only block is an image served by the mock server, and its caption also serves
        // as its content description.
        compose.setContent { DevCaseDetailScreen(repo, "7", onBack = {}) }
        waitForText("Screen shot")
        compose.onNodeWithContentDescription("Screen shot").performClick()
        // waitForText also matches content descriptions, which is how the viewer's close control
        // is found.
        waitForText("关闭")
    }
}
