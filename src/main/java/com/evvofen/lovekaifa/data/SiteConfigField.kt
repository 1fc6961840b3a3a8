/*
 * Serializable setting entry where every field has a default, so omitted keys still decode.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class SiteConfigField(
    val name: String? = null,
    val value: String? = null,
    val note: String? = null,
    val isVisible: Boolean = true
)
