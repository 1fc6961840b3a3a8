/*
 * Serializable payload pairing a phone number and verification code with the new password.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val phone: String,
    val code: String,
    val newPassword: String
)
