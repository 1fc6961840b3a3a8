package com.evvofen.lovekaifa.ui.client

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder

/** An open chat's attach panel item starts the system's activity [action], which answers as the system would. */
fun ComposeTestRule.attachInChat(scenario: ActivityScenario<MainActivity>, item: String, action: String, answer: (Intent) -> Intent?) {
    onNodeWithTag("chat_attach").performClick()
    onNodeWithText(item).performClick()
    waitForIdle()
    scenario.onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer(started.intent))
    }
}

/** Picks an image through an open chat's attach panel: the content picker answers with [file], an 8x8 PNG. */
fun ComposeTestRule.pickImageInChat(scenario: ActivityScenario<MainActivity>, file: File, color: Int): File {
    val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    attachInChat(scenario, "图片", Intent.ACTION_GET_CONTENT) { Intent().setData(Uri.fromFile(file)) }
    return file
}

/** Records a voice in an open chat: voice mode, then a press held on hold-to-talk until recording shows, and its release. */
fun ComposeTestRule.holdToTalkInChat() {
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    onNodeWithTag("chat_voice_toggle").performClick()
    onNodeWithTag("chat_hold_to_talk").performTouchInput { down(center) }
    waitUntil(15_000) { onAllNodes(hasText("手指上滑，取消发送")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("chat_hold_to_talk").performTouchInput { up() }
}

/** The microphone of the run: once the recorder stops, its file is there, 3 s long, as the device leaves it. */
@Implements(MediaRecorder::class)
class RecordingMic : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(4096) { it.toByte() })
        ShadowMediaMetadataRetriever.addMetadata(outputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
    }
}
