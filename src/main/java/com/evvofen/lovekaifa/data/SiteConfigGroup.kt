/*
 * Serializable group of config fields; defaults let decoding fill missing keys with null, false,
 * empty or zero.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class SiteConfigGroup(
    val name: String? = null,
    val note: String? = null,
    val isPublic: Boolean = false,
    val fields: List<SiteConfigField> = emptyList(),
    val fieldCount: Int = 0
)
