package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * urls is a string or an array of strings, as the server sends it (see WebRtcRepository.iceServerUrls).
 */
@Serializable
data class WebRtcIceServer(
    val urls: JsonElement? = null,
    val username: String? = null,
    val credential: String? = null,
)
