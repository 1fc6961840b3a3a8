/*
 * Holds one WebRTC group call's state as a serializable value with no logic: its ids, host,
 * status, topology, participants, joined users and lifecycle timestamps.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each key as optional and fills missing ones
 * with null, false, zero or an empty list.
 */
@Serializable
data class WebRtcGroupCall(
    val kind: String? = null,
    val canJoin: Boolean = false,
    val myStatus: String? = null,
    val callId: String? = null,
    val groupId: String? = null,
    val callType: String? = null,
    val status: String? = null,
    val hostId: String? = null,
    val topology: String? = null,
    val maxMembers: Int? = null,
    val participants: List<WebRtcGroupParticipant> = emptyList(),
    val joinedUserIds: List<String> = emptyList(),
    val joinedCount: Int = 0,
    val clientCallId: String? = null,
    val endReason: String? = null,
    val durationSec: Int? = null,
    val createdAt: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null
)
