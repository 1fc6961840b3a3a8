/*
 * Serializable project deliverables; missing fields decode as an empty file list or nulls.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class ProjectDeliverables(
    val files: List<DeliveryFileItem> = emptyList(),
    val cloudLink: String? = null,
    val note: String? = null
)
