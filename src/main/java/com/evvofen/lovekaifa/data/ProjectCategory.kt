package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * 项目分类
 */
@Serializable
data class ProjectCategory(
    val id: String? = null,
    val title: String? = null,
    val sortOrder: Int = 0,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val count: Int? = null
)
