package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * A member of a group call; status is "invited", "joined", "left" or "rejected".
 */
@Serializable
data class WebRtcGroupParticipant(
    val userId: String,
    val name: String? = null,
    val avatar: String? = null,
    val role: String? = null,
    val status: String = "invited",
    val isHost: Boolean = false,
    val joinedAt: String? = null,
)
