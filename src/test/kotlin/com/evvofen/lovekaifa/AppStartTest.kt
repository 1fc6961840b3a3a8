package com.evvofen.lovekaifa

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.data.LoginRole
import com.evvofen.lovekaifa.ui.auth.captchaPage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as it starts: the real LoveKaifaApp and MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        const val PHONE = StandIn.PHONE
        @ClassRule @JvmField val standIn = StandIn()
        val backend get() = standIn.backend
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<LoveKaifaApp>()

    @Before
    fun signedOut() = runBlocking { app.tokenStore.clear() }

    private fun signIn() = standIn.signIn(app)

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun startsAtLoginWithoutTokens() {
        launch()
        waitFor(hasTestTag("login_submit"))
    }

    @Test
    fun startsAtHomeWithValidTokens() {
        signIn()
        launch()
        waitFor(hasText("首页"))
        waitFor(hasText("进行中的项目 1"))
    }

    @Test
    fun smsLoginFromTheLoginScreenReachesHome() {
        launch()
        waitFor(hasTestTag("login_submit"))
        val earlier = backend.lastSmsCode(PHONE)
        compose.onNodeWithTag("login_phone").performTextInput(PHONE)
        compose.onNodeWithText("获取验证码").performClick()
        compose.captchaPage("onSuccess", "captcha-ok")
        compose.waitUntil(15_000) { backend.lastSmsCode(PHONE).let { it != null && it != earlier } }
        compose.onNodeWithTag("login_code").performTextInput(backend.lastSmsCode(PHONE)!!)
        compose.onNodeWithTag("login_agree").performClick()
        // The button stays disabled until the app has handled the send-code answer.
        waitFor(hasTestTag("login_submit") and isEnabled())
        compose.onNodeWithTag("login_submit").performClick()
        waitFor(hasText("首页"))
        assertNotNull(runBlocking { app.tokenStore.getAccess(LoginRole.Client) })
    }

    @Test
    fun anExpiredSessionReturnsToLoginWithTheTokensCleared() {
        signIn()
        backend.expireTokens(null, true)
        launch()
        waitFor(hasTestTag("login_submit"))
        assertNull(runBlocking { app.tokenStore.getAccess(LoginRole.Client) })
    }

    @Test
    fun aNewerVersionShowsTheUpdateDialog() {
        launch()
        waitFor(hasText("1.1.0", substring = true))
    }
}
