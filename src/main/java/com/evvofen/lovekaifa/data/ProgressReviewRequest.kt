package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/** 进度汇报复核提交体 */
@Serializable
data class ProgressReviewRequest(
    val reportId: String,
    val feedback: String? = null,
    val confirmed: Boolean = true,
)
