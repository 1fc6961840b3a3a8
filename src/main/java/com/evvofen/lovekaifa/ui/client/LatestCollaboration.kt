package com.evvofen.lovekaifa.ui.client

/** 最新协作数据。 */
data class LatestCollaboration(
    val isGroup: Boolean,
    val pendingId: String?,
    val groupId: String?,
    val intent: String?,
    val title: String,
    val preview: String,
    val timeText: String,
    val timestamp: Long,
)
