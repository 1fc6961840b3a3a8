/*
 * Serializable call settings; any field missing from decoded input takes its default, such as a
 * 45-second ring timeout and group calls off.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

@Serializable
data class WebRtcConfig(
    val enabled: Boolean = true,
    val provider: String? = null,
    val iceServers: List<WebRtcIceServer> = emptyList(),
    val ringTimeoutSeconds: Int = 45,
    val groupCallEnabled: Boolean = false,
    val groupTopology: String? = null,
    val maxGroupMembers: Int = 6,
)
