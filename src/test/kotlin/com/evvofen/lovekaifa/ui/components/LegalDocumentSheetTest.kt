package com.evvofen.lovekaifa.ui.components

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.core.TokenStore
import com.evvofen.lovekaifa.data.AuthRepository
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegalDocumentSheetTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun showsTheDocumentFetchedFromTheServer() {
        server.enqueue(
            MockResponse().setBody(
                """{"code":0,"data":{"type":"privacy","title":"测试隐私政策","content":"# 总则\n\n我们**重视**您的隐私。\n\n- 第一条\n\n<p>联系方式见官网</p>","effectiveAt":"2026-01-02"}}""",
            ),
        )
        server.start()
        val auth = AuthRepository(TokenStore(ApplicationProvider.getApplicationContext()), baseUrl = server.url("/api/v1").toString())
        compose.setContent { LegalDocumentSheet("privacy", auth) {} }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("测试隐私政策").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("关闭").assertIsDisplayed()

        assertEquals("/api/v1/legal-documents/privacy", server.takeRequest().path)
        val html = shadowOf(findWebView()).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("我们") && html.contains("您的隐私") && html.contains("第一条") && html.contains("<p>联系方式见官网</p>"))
    }

    // The sheet is a window of its own: look through every root view.
    private fun findWebView(): WebView {
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val roots = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        return roots.firstNotNullOf { find(it) }
    }
}
