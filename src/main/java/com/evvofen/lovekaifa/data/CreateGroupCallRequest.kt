/*
 * Serializable request naming a group and call type, plus an optional client call ID.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupCallRequest(
    val groupId: String,
    val callType: String,
    val clientCallId: String? = null,
)
