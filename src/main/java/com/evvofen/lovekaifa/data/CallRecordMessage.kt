/*
 * Holds one call record message for kotlinx.serialization; every field defaults to null, so absent
 * keys decode without error.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * content stays a raw JsonElement, so any JSON shape is accepted unparsed.
 */
@Serializable
data class CallRecordMessage(
    val id: String? = null,
    val seq: Long? = null,
    val authorId: String? = null,
    val authorName: String? = null,
    val authorRole: String? = null,
    val authorAvatar: String? = null,
    val content: JsonElement? = null,
    val createdAt: String? = null,
    val pendingId: String? = null
)
