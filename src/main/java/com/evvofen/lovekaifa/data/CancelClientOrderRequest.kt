/*
 * Serializable request body carrying one optional reason string, which defaults to null when not
 * supplied.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class CancelClientOrderRequest(
    val reason: String? = null,
)
