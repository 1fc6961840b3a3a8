/*
 * Holds a recorded audio file and its length in seconds, with MP4 audio metadata as the default.
 */
package com.evvofen.lovekaifa.ui.client

import java.io.File

data class VoiceRecordResult(
    val file: File,
    val durationSec: Int,
    val mime: String = "audio/mp4",
    val fileName: String = "voice.m4a"
)
