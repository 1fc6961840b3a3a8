/*
 * Immutable record of a call's type, status, duration in seconds and text.
 */
package com.evvofen.lovekaifa.ui.client

internal data class PendingCallRecordUi(
    val callType: String,
    val status: String,
    val durationSec: Int,
    val text: String,
)
