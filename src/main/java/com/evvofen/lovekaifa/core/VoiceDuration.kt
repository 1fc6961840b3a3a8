package com.evvofen.lovekaifa.core

/** The longest voice message in seconds: the recorder stops at 180 000 ms. */
private const val MAX_VOICE_SEC = 180

/** A voice message lasts at least 1 and at most 180 seconds. */
fun clampVoiceDurationSec(sec: Int): Int = sec.coerceIn(1, MAX_VOICE_SEC)

/** The bubble's label, e.g. 12". */
fun formatVoiceDurationLabel(sec: Int): String = "${clampVoiceDurationSec(sec)}\""

/** The reply quote of a voice message: [语音] 12", or [语音] when the length is unknown. */
fun voiceReplyPreview(sec: Int?): String =
    if (sec == null) "[语音]" else "[语音] ${formatVoiceDurationLabel(sec)}"
