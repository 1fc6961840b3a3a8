/*
 * Serializable payload for a WebRTC call to a peer, whose three optional IDs default to null.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateWebRtcCallRequest(
    val callType: String,
    val peerUserId: String,
    val groupId: String? = null,
    val pendingId: String? = null,
    val clientCallId: String? = null
)
