package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * What `upload` answers: the stored file's URL, absolute or relative (MediaUrl resolves it).
 */
@Serializable
data class UploadResult(
    val url: String = "",
)
