/*
 * Exercises the Me tab of MainActivity under Robolectric against a StandIn backend that the class
 * rule starts once: the profile view, editing the name and avatar, real-name verification, account
 * deletion and logout. Every test starts signed out because the @Before clears the token store.
 * openMeTab signs in with a given phone, launches the activity, opens the tab and waits for that
 * phone to show. Results are checked on screen, in the backend's user records through user() under
 * the backend's monitor, and by calling the backend directly with OkHttp.
 */
package com.evvofen.lovekaifa.ui.client

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.imageLoader
import coil.memory.MemoryCache
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.MainActivity
import com.evvofen.lovekaifa.StandIn
import com.evvofen.lovekaifa.core.AvatarRef
import com.evvofen.lovekaifa.core.MediaUrl
import com.evvofen.lovekaifa.data.LoginRole
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.s

/** The Me tab through MainActivity and ClientShell against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    companion object {
        const val SEEDED = StandIn.PHONE
        // Without a newer app version, so no update prompt covers the tab.
        @ClassRule @JvmField val standIn = StandIn(StandIn::seedWithoutUpdate)
        val backend get() = standIn.backend
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<LoveKaifaApp>()
    /**
     * One plain client, used to fetch served files and to call the backend outside the app.
     */
    private val http = OkHttpClient()

    @Before
    fun signedOut() = runBlocking { app.tokenStore.clear() }

    private fun signIn(phone: String) = standIn.signIn(app, phone)

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns the scenario so that a test can reach the activity and answer the picker it starts.
     */
    private fun openMeTab(phone: String): ActivityScenario<MainActivity> {
        signIn(phone)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Matching on the click action as well keeps this to the tab button, in case the same text
        // also labels other nodes.
        waitFor(hasText("我的") and hasClickAction())
        compose.onNode(hasText("我的") and hasClickAction()).performClick()
        // The signed-in phone showing marks that the profile has loaded.
        waitFor(hasText(phone))
        return scenario
    }

    /**
     * Takes the first entry in backend.users that meets both conditions, so an account already
     * deleted with the same phone is passed over; first throws if none matches.
     */
    private fun user(phone: String) = synchronized(backend) { backend.users.values.first { it.s("phone") == phone && it.s("deletedAt") == null } }

    @Test
    fun theMeTabShowsTheSeededProfile() {
        openMeTab(SEEDED)
        compose.onNodeWithText("张先生").assertExists()
        compose.onNodeWithText("未实名").assertExists()
    }

    @Test
    fun aNewNameAndAvatarAreSavedAndShown() {
        // Each mutating test uses its own phone (…01, …02, …03), so no test edits a user that
        // another test checks.
        val phone = "13700000001"
        val scenario = openMeTab(phone)

        compose.onNodeWithText("编辑资料").performClick()
        waitFor(hasTestTag("profile_name"))
        // Text replacement clears the current name first, whereas text input would append to it.
        compose.onNodeWithTag("profile_name").performTextReplacement("新的昵称")
        compose.onNodeWithText("保存").performClick()
        waitFor(hasText("我的订单"))
        compose.onNodeWithText("新的昵称").assertExists()
        // The name is checked on the backend as well, not only on screen.
        assertEquals("新的昵称", user(phone).s("name"))

        // The picker answers with an image, as the system's content picker would.
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2563EB.toInt()) }
        // The PNG written here is the reference: the bytes the backend serves are later compared
        // with it.
        val picked = File(app.cacheDir, "picked.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        compose.onNodeWithText("编辑资料").performClick()
        waitFor(hasTestTag("profile_avatar"))
        compose.onNodeWithTag("profile_avatar").performClick()
        // Lets the click finish launching the picker before the shadow is asked for the started
        // activity.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        // The upload finishes asynchronously, so the test polls the backend until the avatar field
        // is non-blank.
        compose.waitUntil(15_000) { !user(phone).s("avatar").isNullOrBlank() }
        val avatar = user(phone).s("avatar")!!
        // The avatar value is appended to the backend origin as a path; byte-for-byte equality
        // with the picked file means the upload kept the image unchanged.
        val served = http.newCall(Request.Builder().url(backend.origin + avatar).build()).execute().use { it.body!!.bytes() }
        assertTrue(served.contentEquals(picked.readBytes()))

        // Back on the tab, RoleAvatar has loaded the new avatar.
        waitFor(hasText("我的订单"))
        // The cast throws if resolveAvatar returns anything other than a Remote ref, which fails
        // the test.
        val url = (MediaUrl.resolveAvatar(avatar, "client") as AvatarRef.Remote).url
        // A null memoryCache counts as not yet loaded; a hit under the resolved URL shows that the
        // image itself was fetched.
        compose.waitUntil(15_000) { app.imageLoader.memoryCache?.get(MemoryCache.Key(url)) != null }
    }

    @Test
    fun realNameVerificationFromTheTab() {
        val phone = "13700000003"
        openMeTab(phone)
        compose.onNodeWithText("未认证").performClick()
        waitFor(hasText("提交认证"))
        // The form's two text fields are taken in order: the name first, then the ID number.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("李四")
        fields[1].performTextInput("11010519491231002X")
        compose.onNodeWithText("提交认证").performClick()
        waitFor(hasText("我已完成"))

        // Finds the verification request this user filed and takes its id to approve it.
        val requestId = synchronized(backend) { backend.realNameRequests.values.first { it.s("userId") == user(phone).s("userId") }.s("requestId") }
        val body = """{"requestId":"$requestId","approve":true}""".toRequestBody("application/json".toMediaType())
        // Approving it through the backend's /stub/real-name endpoint is enough for the app to
        // show success without any further input.
        http.newCall(Request.Builder().url("${backend.origin}/stub/real-name").post(body).build()).execute().close()
        waitFor(hasText("认证成功"))
        compose.onNodeWithText("完成").performClick()
        waitFor(hasText("已实名"))
    }

    @Test
    fun deletingTheAccountAsksFirstThenLogsOut() {
        val phone = "13700000002"
        openMeTab(phone)
        // The access token is captured before deletion so that it can be tried afterwards.
        val access = runBlocking { app.tokenStore.getAccess(LoginRole.Client) }!!

        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("注销账号").performClick()
        waitFor(hasText("确认注销"))
        // Before the confirming tap the account still has no deletedAt, so the first tap only
        // asks.
        assertNull(user(phone).s("deletedAt"))
        compose.onNodeWithText("确认注销").performClick()

        waitFor(hasTestTag("login_submit"))
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast())
        val profile = Request.Builder().url("${backend.origin}/api/v1/client/profile").header("Authorization", "Bearer $access").build()
        // After deletion the old token gets 401 from the profile endpoint.
        assertEquals(401, http.newCall(profile).execute().use { it.code })
    }

    @Test
    fun logoutReturnsToLogin() {
        openMeTab(SEEDED)
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("退出登录").performClick()
        waitFor(hasTestTag("login_submit"))
        // Logging out leaves no client access token in the store.
        assertNull(runBlocking { app.tokenStore.getAccess(LoginRole.Client) })
    }
}
