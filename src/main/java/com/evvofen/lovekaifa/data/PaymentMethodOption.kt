/*
 * Serializable payment method entry; every field has a default, so kotlinx.serialization can
 * decode it when any field is missing.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodOption(
    val method: String = "",
    val name: String = "",
    val channel: String? = null,
    val enabled: Boolean = true,
    val description: String? = null,
    val sortOrder: Int? = null
)
