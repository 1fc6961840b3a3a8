package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Body of `calls/{id}/fail`, e.g. reason "ice_failed".
 */
@Serializable
data class WebRtcFailRequest(
    val reason: String,
)
