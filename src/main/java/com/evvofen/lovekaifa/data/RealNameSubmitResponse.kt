/*
 * Serializable model of a submission result where every field is optional.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so JSON that lacks a key still decodes.
 */
@Serializable
data class RealNameSubmitResponse(
    val requestId: String? = null,
    val status: String? = null,
    val qrCodeUrl: String? = null,
    val expiresAt: String? = null,
    val realName: String? = null,
    val idNumber: String? = null,
    val verifiedAt: String? = null
)
