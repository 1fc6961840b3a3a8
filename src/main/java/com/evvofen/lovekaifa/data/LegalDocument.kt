/*
 * Holds one legal document as a serializable value; every field has a default, so decoding accepts
 * input that omits any field.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class LegalDocument(
    val type: String = "",
    val title: String = "",
    val content: String = "",
    val version: String = "",
    val effectiveAt: String? = null,
    val updatedAt: String? = null,
)
