package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 待处理消息项。`content` 与 `spec` 以原始 JSON 承载，DTO 这里不做解码。
 */
@Serializable
data class PendingMessage(
    val id: String? = null,
    val messageId: String? = null,
    val seq: Long? = null,
    val role: String? = null,
    val content: JsonElement? = null,
    val createdAt: String? = null,
    val authorName: String? = null,
    val authorRole: String? = null,
    val authorId: String? = null,
    val spec: JsonElement? = null,
    val replyTo: String? = null,
    val reply: MessageReplyRef? = null,
)
