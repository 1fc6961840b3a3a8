package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * The pair that `refresh-token` hands back; expiresIn is in seconds when the server sends it.
 */
@Serializable
data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long? = null,
)
