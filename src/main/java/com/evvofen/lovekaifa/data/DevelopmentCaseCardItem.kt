/*
 * Serializable case card entry whose id defaults to empty and whose title and cover URL default to
 * null.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class DevelopmentCaseCardItem(
    val caseId: String = "",
    val cardTitle: String? = null,
    val coverUrl: String? = null,
)
