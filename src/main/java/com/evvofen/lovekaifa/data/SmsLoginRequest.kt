/*
 * Serializable phone and code pair; both are required when decoding.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class SmsLoginRequest(
    val phone: String,
    val code: String
)
