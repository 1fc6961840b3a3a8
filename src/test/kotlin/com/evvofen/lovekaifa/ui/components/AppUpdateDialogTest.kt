/*
 * Checks AppUpdateDialog composed alone in a ComponentActivity under Robolectric. An optional
 * update shows its version, its changelog and a dismiss button; a forced update hides the dismiss
 * button; and the update button downloads the package and starts the installer. Each test builds
 * its AppVersionLatest by hand, so no backend is involved except a MockWebServer serving the
 * package bytes.
 */
package com.evvofen.lovekaifa.ui.components

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evvofen.lovekaifa.data.AppVersionLatest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdateDialogTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun showsTheNewVersionWithAWayOut() {
        val info = AppVersionLatest(versionName = "2.0.0", changelog = "修复了若干问题", hasUpdate = true)
        compose.setContent { AppUpdateDialog(info, onDismiss = {}, forceBlocking = false) }
        compose.onNodeWithText("发现新版本 2.0.0").assertIsDisplayed()
        compose.onNodeWithText("修复了若干问题").assertIsDisplayed()
        compose.onNodeWithText("以后再说").assertIsDisplayed()
    }

    @Test
    fun aForcedUpdateCannotBeDismissed() {
        val info = AppVersionLatest(versionName = "3.0.0", hasUpdate = true, needForceUpdate = true)
        // forceBlocking comes from info.isForce, built here with needForceUpdate set to true.
        compose.setContent { AppUpdateDialog(info, onDismiss = {}, forceBlocking = info.isForce) }
        compose.onNodeWithText("立即更新").assertIsDisplayed()
        compose.onNodeWithText("以后再说").assertDoesNotExist()
    }

    @Test
    fun downloadsThePackageAndOpensTheInstaller() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("apk-bytes"))
        server.start()
        // Makes canRequestPackageInstalls report true for the activity's package manager.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        val info = AppVersionLatest(versionName = "2.0.0", packageUrl = server.url("/app.apk").toString(), hasUpdate = true)
        compose.setContent { AppUpdateDialog(info, onDismiss = {}, forceBlocking = false) }
        compose.onNodeWithText("立即更新").performClick()
        // The download runs asynchronously; the installer's start is the sign that it has
        // finished.
        compose.waitUntil(5_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }

        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK MIME type marks the intent as a package install.
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The served body was saved to update.apk in the cache directory.
        assertEquals("apk-bytes", compose.activity.cacheDir.resolve("update.apk").readText())
        // Shut down at the end; if an assertion fails first, the server is left running.
        server.shutdown()
    }
}
