package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 服务状态。 */
@Serializable
data class PendingSession(
    val pendingId: String? = null,
    val intent: String? = null,
    val status: String? = null,
    val csName: String? = null,
    val csAvatar: String? = null,
    val csPhone: String? = null,
    val csId: String? = null,
    val csNimAccid: String? = null,
    val client: String? = null,
    val chatId: String? = null,
    val paymentOrderId: String? = null,
    val projectId: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val assignedAt: String? = null,
    val canResume: Boolean? = null,
    val estimate: String? = null,
    val lastMessage: JsonElement? = null,
    val lastMessagePreview: String? = null,
    val lastMessageAt: String? = null,
)
