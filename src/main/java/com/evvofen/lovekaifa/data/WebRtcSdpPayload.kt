package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/** WebRTC SDP */
@Serializable
data class WebRtcSdpPayload(
    val type: String,
    val sdp: String,
)
