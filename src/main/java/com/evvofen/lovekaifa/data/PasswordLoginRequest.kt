package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * account is a phone number or user name, trimmed by the caller; the password is sent as typed.
 */
@Serializable
data class PasswordLoginRequest(
    val account: String,
    val password: String,
)
