/*
 * Serializable refund payload: an amount, a reason, and evidence that defaults to empty.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateProjectRefundRequest(
    val amount: Double,
    val reason: String,
    val evidence: List<String> = emptyList()
)
