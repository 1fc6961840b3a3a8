/*
 * Carries a real-name verification status record that kotlinx.serialization can encode and decode.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode as null, or as "pending" for
 * status.
 */
@Serializable
data class RealNameStatusResponse(
    val requestId: String? = null,
    val status: String = "pending",
    val realName: String? = null,
    val idNumber: String? = null,
    val verifiedAt: String? = null,
    val rejectedReason: String? = null
)
