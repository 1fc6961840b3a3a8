package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * 「开发案例」推荐卡片。
 */
@Serializable
data class DevelopmentCaseRecommendCard(
    val kind: String = "development-case-card",
    val title: String = "开发案例",
    val tag: String = "",
    val total: Int = 0,
    val cases: List<DevelopmentCaseCardItem> = emptyList(),
)
