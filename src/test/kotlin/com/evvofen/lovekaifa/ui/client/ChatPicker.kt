package com.evvofen.lovekaifa.ui.client

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.evvofen.lovekaifa.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Picks an image through an open chat's attach panel: the content picker answers with [file], an 8x8 PNG, as the system's picker would. */
fun ComposeTestRule.pickImageInChat(scenario: ActivityScenario<MainActivity>, file: File, color: Int): File {
    val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    onNodeWithTag("chat_attach").performClick()
    onNodeWithText("图片").performClick()
    waitForIdle()
    scenario.onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
    return file
}
