package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * A one-to-one call as the server keeps it; callType is "audio" or "video", as in
 * CreateWebRtcCallRequest. Every field but callId has a default.
 */
@Serializable
data class WebRtcCall(
    val callId: String,
    val callType: String = "audio",
    val status: String? = null,
    val callerId: String? = null,
    val calleeId: String? = null,
    val callerName: String? = null,
    val callerAvatar: String? = null,
    val callerRole: String? = null,
    val calleeName: String? = null,
    val calleeAvatar: String? = null,
    val calleeRole: String? = null,
    val groupId: String? = null,
    val pendingId: String? = null,
    val clientCallId: String? = null,
    val createdAt: String? = null,
    val acceptedAt: String? = null,
    val connectedAt: String? = null,
    val endedAt: String? = null,
    val endReason: String? = null,
    val durationSec: Int? = null,
)
