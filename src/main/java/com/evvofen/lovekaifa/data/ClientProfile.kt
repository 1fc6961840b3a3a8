/*
 * Holds a client's account details as a serializable record in which every field is nullable and
 * defaults to null.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * The defaults make each field optional when decoding.
 */
@Serializable
data class ClientProfile(
    val userId: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val phoneVerified: Boolean? = null,
    val email: String? = null,
    val avatar: String? = null,
    val creditScore: Int? = null,
    val realNameVerified: Boolean? = null,
    val registeredAt: String? = null,
)
