/*
 * Holds one progress report for display; review status defaults to pending, unconfirmed, with no
 * client feedback.
 */
package com.evvofen.lovekaifa.ui.client

internal data class ProgressReportUi(
    val reportId: String?,
    val date: String?,
    val summary: String,
    val screenshots: List<String>,
    val clientFeedback: String? = null,
    val reviewStatus: String = "pending",
    val confirmed: Boolean = false,
)
