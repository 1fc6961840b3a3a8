/*
 * Serializable signaling message pairing an action with an optional SDP or ICE candidate payload.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Both payloads default to null, so a message may carry neither.
 */
@Serializable
data class WebRtcSignalBody(
    val action: String,
    val sdp: WebRtcSdpPayload? = null,
    val candidate: WebRtcIceCandidatePayload? = null,
)
