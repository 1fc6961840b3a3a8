/*
 * Serializable request body with one required refresh token, which has no default, so decoding
 * fails without it.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequest(
    val refreshToken: String
)
