/*
 * Serializable payload carrying just the payment method string for a pay request.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentPayRequest(val method: String)
