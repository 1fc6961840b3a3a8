/*
 * Call record payload that kotlinx serialization can encode and decode; defaults let keys missing
 * from the input decode without error.
 */
package com.evvofen.lovekaifa.data

import kotlinx.serialization.Serializable

/**
 * When absent, kind becomes "call" and every other field becomes null.
 */
@Serializable
data class CallRecordContent(
    val kind: String? = "call",
    val callType: String? = null,
    val status: String? = null,
    val durationSec: Int? = null,
    val text: String? = null,
    val peerUserId: String? = null,
    val peerNimAccid: String? = null,
    val peerName: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val clientCallId: String? = null,
)
