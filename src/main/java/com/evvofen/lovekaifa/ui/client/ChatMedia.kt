package com.evvofen.lovekaifa.ui.client

/** 聊天消息中的媒体附件。 */
internal data class ChatMedia(val kind: String, val url: String, val displayName: String? = null, val mime: String? = null, val size: Long? = null, val durationSec: Int? = null)
