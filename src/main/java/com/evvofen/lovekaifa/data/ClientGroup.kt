/*
 * Holds one client group as decoded by kotlinx.serialization, combining chat state, project
 * progress and completion details, deliverables and members.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so JSON missing any key still decodes; lastMessage stays an undecoded
 * JsonElement, and members defaults to an empty list rather than null.
 */
@Serializable
data class ClientGroup(
    val groupId: String? = null,
    val projectId: String? = null,
    val name: String? = null,
    val avatar: String? = null,
    val lastMessage: JsonElement? = null,
    val lastSender: String? = null,
    val unread: Int? = null,
    val updatedAt: String? = null,
    val status: String? = null,
    val groupStatus: String? = null,
    val progress: Double? = null,
    val durationDays: Int? = null,
    val completionRequestedAt: String? = null,
    val completionConfirmedAt: String? = null,
    val deliverables: ProjectDeliverables? = null,
    val memberCount: Int? = null,
    val members: List<ProjectMember> = emptyList(),
)
