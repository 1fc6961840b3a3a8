/*
 * One page of progress report items with paging totals, read by kotlinx.serialization.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Absent fields take these defaults; hasUploadedToday stays null when missing.
 */
@Serializable
data class ProgressReportsPage(
    val list: List<ProgressReportItem> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 20,
    val hasUploadedToday: Boolean? = null,
)
