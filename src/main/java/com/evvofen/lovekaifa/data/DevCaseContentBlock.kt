package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * One block of a case's body: type "text" carries text, "image" a url with an optional caption.
 */
@Serializable
data class DevCaseContentBlock(
    val type: String = "text",
    val text: String? = null,
    val url: String? = null,
    val caption: String? = null,
)
