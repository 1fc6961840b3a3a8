package com.evvofen.lovekaifa.ui.client

/** 解析出的媒体。 */
data class MediaParsed(
    val kind: String,
    val url: String,
    val caption: String?,
    val mime: String?,
    val size: Long?,
    /** 时长（秒）。 */
    val durationSec: Int? = null,
)
