/*
 * Holds one call record as a serializable payload where only the call type and status are required
 * and other fields default to null.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * Fields left at their null defaults are omitted when encoded, unless the Json instance sets
 * encodeDefaults.
 */
@Serializable
data class CallRecordRequest(
    val callType: String,
    val status: String,
    val durationSec: Int? = null,
    val peerUserId: String? = null,
    val peerNimAccid: String? = null,
    val peerName: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val clientCallId: String? = null,
    val clientMsgId: String? = null
)
