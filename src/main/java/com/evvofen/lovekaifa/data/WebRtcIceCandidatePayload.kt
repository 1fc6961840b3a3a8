package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * An ICE candidate as org.webrtc.IceCandidate carries it.
 */
@Serializable
data class WebRtcIceCandidatePayload(
    val candidate: String,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
)
