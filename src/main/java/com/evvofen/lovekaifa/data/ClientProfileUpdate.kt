/*
 * Serializable payload with an optional name and avatar, both null unless given.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientProfileUpdate(
    val name: String? = null,
    val avatar: String? = null
)
