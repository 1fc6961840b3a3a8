/*
 * Records microphone audio as AAC in an MPEG-4 file under a chat_voice folder in the app cache,
 * then checks the recording and packages it. start() throws away any earlier recording before it
 * begins, stop() finishes the file and returns a VoiceRecordResult or reports a message and
 * returns null, and cancel() throws the recording away. The recorder, the output file and the
 * start time are state shared by these calls, and every stop path clears the recorder and the
 * file. isRecording is true only while a recorder is held.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.evvofen.lovekaifa.core.clampVoiceDurationSec
import java.io.File

/**
 * 录音输出 m4a（AAC）到缓存目录；时长优先取容器时长，取不到时用已走的 elapsed。
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtElapsed: Long = 0L

    val isRecording: Boolean get() = recorder != null

    fun start(): Result<Unit> {
        return runCatching {
            // Any recorder left from an earlier start is stopped and released and its file is
            // deleted, so calling start twice leaves no MediaRecorder behind.
            stopInternal(deleteFile = true)
            val dir = File(context.cacheDir, "chat_voice").apply { mkdirs() }
            val file = File(dir, "voice_${System.currentTimeMillis()}.m4a")
            // From Android 12 (API S) the Context constructor is used, because the no-argument one
            // is deprecated there.
            @Suppress("DEPRECATION")
            val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            // Stored at once, so a failure below releases the recorder and deletes the file.
            recorder = mr
            outputFile = file
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioEncodingBitRate(64_000)
            mr.setAudioSamplingRate(44_100)
            mr.setOutputFile(file.absolutePath)
            // Limits the recording to 180,000 ms, which is three minutes.
            mr.setMaxDuration(180_000)
            // prepare has to come after every setter and before start, because MediaRecorder
            // rejects calls made out of that order.
            mr.prepare()
            mr.start()
            // The time is taken only after start succeeds, so the setup time is not counted in the
            // elapsed duration.
            startedAtElapsed = SystemClock.elapsedRealtime()
        }.onFailure { e ->
            Log.e("ChatVoice", "start record failed: ${e.message}", e)
            stopInternal(deleteFile = true)
        }
    }

    fun stop(
        errorMessage: (String) -> Unit = {},
    ): VoiceRecordResult? {
        val file = outputFile
        // The elapsed time is measured before the recorder is stopped, so the teardown time is not
        // counted.
        val elapsedMs = (SystemClock.elapsedRealtime() - startedAtElapsed).coerceAtLeast(0L)
        // If no recorder is held, apply yields null without throwing, so ok stays true and the
        // file checks below decide the result.
        val ok = runCatching {
            recorder?.apply {
                // release() still runs when stop() throws, and the failed stop fails the result.
                try {
                    stop()
                } finally {
                    runCatching { release() }
                }
            }
        }.isSuccess
        // These are cleared whatever the outcome, so isRecording becomes false and a later start
        // will not delete this file.
        recorder = null
        outputFile = null
        if (!ok || file == null || !file.exists()) {
            file?.delete()
            errorMessage("录音失败，请重试")
            return null
        }
        val bytes = file.length()
        if (bytes <= 0L) {
            file.delete()
            errorMessage("录音失败，请重试")
            return null
        }
        // 5MB
        if (bytes > 5_242_880L) {
            file.delete()
            errorMessage("语音不能超过 5MB")
            return null
        }
        val metadataDuration = readDurationSec(file)
        // Rounds to the nearest second: 1,499 ms gives 1, 1,500 ms gives 2 and 400 ms gives 0.
        val elapsedSec = ((elapsedMs + 500L) / 1000L).toInt().coerceAtLeast(0)
        // 有容器时长时以容器为准，否则用 elapsed（至少 1 秒）
        val durationSec = clampVoiceDurationSec(
            when {
                metadataDuration != null -> metadataDuration
                elapsedSec > 0 -> elapsedSec
                else -> 1
            },
        )
        // readDurationSec returns either null or at least 1, so this rejects only when the file
        // has no container duration and less than 500 ms have passed.
        if (elapsedSec < 1 && (metadataDuration ?: 0) < 1) {
            file.delete()
            errorMessage("说话时间太短")
            return null
        }
        return VoiceRecordResult(
            file = file,
            durationSec = durationSec,
            mime = "audio/mp4",
            fileName = file.name,
        )
    }

    fun cancel() {
        stopInternal(deleteFile = true)
    }

    /**
     * Teardown shared by start and cancel. stop and release are wrapped separately, so release
     * still runs when stop throws, and all errors are swallowed.
     */
    private fun stopInternal(deleteFile: Boolean) {
        runCatching {
            recorder?.apply {
                runCatching { stop() }
                runCatching { release() }
            }
        }
        recorder = null
        val file = outputFile
        outputFile = null
        if (deleteFile && file != null) {
            file.delete()
        }
    }

    companion object {
        /**
         * The retriever is released even if reading throws. For example, 2,600 ms gives 3 and 200
         * ms gives 1 through coerceAtLeast. A missing, unparsable or zero duration, or any
         * exception, gives null.
         */
        fun readDurationSec(file: File): Int? = runCatching {
            val mmr = MediaMetadataRetriever()
            val ms = try {
                mmr.setDataSource(file.absolutePath)
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } finally {
                mmr.release()
            }
            if (ms != null && ms > 0L) ((ms + 500L) / 1000L).toInt().coerceAtLeast(1) else null
        }.getOrNull()

        /**
         * Uses the same rounding as readDurationSec, but reads the file through a content Uri with
         * the given context.
         */
        fun readDurationSecFromUri(context: Context, uri: Uri): Int? = runCatching {
            val mmr = MediaMetadataRetriever()
            val ms = try {
                mmr.setDataSource(context, uri)
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } finally {
                mmr.release()
            }
            if (ms != null && ms > 0L) ((ms + 500L) / 1000L).toInt().coerceAtLeast(1) else null
        }.getOrNull()
    }
}
