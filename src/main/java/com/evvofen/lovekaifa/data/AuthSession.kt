/*
 * Serializable value that pairs an access token and a refresh token with an optional expiry, user
 * fields and NIM fields.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only the two tokens are required, and any optional field left out becomes null.
 */
@Serializable
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long? = null,
    val userId: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val isNetEaseCloudReg: Boolean? = null,
    val nimAccid: String? = null,
    val nimToken: String? = null
)
