/*
 * Holds one progress report decoded from JSON, and every property has a default, so missing keys
 * still decode.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Screenshots stay raw JsonElement values, so entries of any JSON shape decode without a fixed
 * type.
 */
@Serializable
data class ProgressReportItem(
    val reportId: String? = null,
    val date: String? = null,
    val summary: String? = null,
    val screenshots: List<JsonElement> = emptyList(),
    val clientFeedback: String? = null,
    val reviewStatus: String? = null,
    val confirmed: Boolean? = null,
    val reviewedBy: String? = null,
    val reviewedAt: String? = null,
    val createdAt: String? = null,
)
