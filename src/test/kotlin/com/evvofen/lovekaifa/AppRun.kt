package com.evvofen.lovekaifa

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.evvofen.lovekaifa.core.AppConfig
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

/**
 * The README's start, not a test: runs the stand-in backend (stubs/server), then the real
 * LoveKaifaApp and MainActivity under Robolectric, the app's host here, waits until MainActivity
 * has chosen Login or Home, and saves that screen as target/app-run/screen.png.
 *
 *     mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false [-Dstub.port=8080]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    companion object {
        private lateinit var backend: StubServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = StubServer(StubServer.loadSeed())
            val origin = backend.start(System.getProperty("stub.port")?.toIntOrNull() ?: 0)
            System.setProperty(AppConfig.BACKEND_PROPERTY, origin)
            println("app-run: stand-in backend on $origin")
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.close()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun run() {
        compose.waitUntil(30_000) { shows(hasTestTag("login_submit")) || shows(hasText("首页")) }
        compose.waitForIdle()
        val reached = if (shows(hasTestTag("login_submit"))) "Login" else "Home"
        val decor = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/app-run/screen.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("app-run: MainActivity reached $reached; screenshot ${file.absolutePath}")
    }
}
