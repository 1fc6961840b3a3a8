/*
 * Holds one message, with author details, raw JSON content, time fields and an optional reply
 * reference, as a kotlinx-serializable record.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property defaults to null, so decoding succeeds when any key is absent, and content stays
 * an untyped JsonElement of any shape.
 */
@Serializable
data class GroupMessage(
    val id: String? = null,
    val seq: Long? = null,
    val authorName: String? = null,
    val authorRole: String? = null,
    val authorAvatar: String? = null,
    val content: JsonElement? = null,
    val createdAt: String? = null,
    val time: String? = null,
    val date: String? = null,
    val replyTo: String? = null,
    val reply: MessageReplyRef? = null,
)
