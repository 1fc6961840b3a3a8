package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.MessageReplyRef
import com.evvofen.lovekaifa.data.ProjectSpec

/** 群组界面消息模型 */
internal data class GroupUiMessage(
    val id: String,
    val seq: Long? = null,
    val text: String = "",
    val side: String,
    val authorRole: String? = null,
    val authorName: String? = null,
    val authorAvatar: String? = null,
    val timestampMs: Long? = null,
    val mediaKind: String? = null,
    val mediaUrl: String? = null,
    val mediaCaption: String? = null,
    val mediaMime: String? = null,
    val mediaSize: Long? = null,
    val voiceDurationSec: Int? = null,
    val spec: ProjectSpec? = null,
    val specVariant: SpecCardVariant? = null,
    val progressReport: ProgressReportUi? = null,
    val callRecord: CallRecordUi? = null,
    val sendStatus: OutboundSendStatus? = null,
    val localMediaUri: String? = null,
    val uploadProgress: Float? = null,
    val replyTo: String? = null,
    val reply: MessageReplyRef? = null,
    val recalled: Boolean = false,
)
