/*
 * Wraps payment method options; a missing list decodes as an empty list.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodsResponse(
    val list: List<PaymentMethodOption> = emptyList()
)
