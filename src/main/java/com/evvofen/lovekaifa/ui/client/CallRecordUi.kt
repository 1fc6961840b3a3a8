package com.evvofen.lovekaifa.ui.client

/** 通话记录的界面模型。 */
internal data class CallRecordUi(
    val callType: String,
    val status: String,
    val durationSec: Int,
    val text: String
)
