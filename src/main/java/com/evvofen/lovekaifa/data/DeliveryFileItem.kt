package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * A delivered file of a project; every field has a default.
 */
@Serializable
data class DeliveryFileItem(
    val name: String? = null,
    val url: String? = null,
    val size: Long? = null,
    val mime: String? = null,
)
