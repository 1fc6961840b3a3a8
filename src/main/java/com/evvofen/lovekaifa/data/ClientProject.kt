package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * 客户侧项目。
 */
@Serializable data class ClientProject(
    val projectId: String? = null,
    val name: String? = null,
    val status: String? = null,
    val budget: Double? = null,
    val groupId: String? = null,
    val groupName: String? = null,
    val groupAvatar: String? = null,
    val progress: Double? = null,
    val durationDays: Int? = null,
    val memberCount: Int? = null,
    val members: List<ProjectMember> = emptyList(),
    val developer: String? = null,
    val cs: String? = null,
    val requirementsMd: String? = null,
    val createdAt: String? = null,
    val completionRequestedAt: String? = null,
    val completionConfirmedAt: String? = null,
    /** 剩余服务费比例（百分比） */
    val remainingServiceFeeRatePercent: Double? = null,
    val deliverables: ProjectDeliverables? = null,
)
