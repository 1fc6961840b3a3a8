/*
 * Serializable verification record: unverified by default, with name, ID number and time left
 * null.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class RealNameInfo(
    val verified: Boolean = false,
    val realName: String? = null,
    val idNumber: String? = null,
    val verifiedAt: String? = null
)
