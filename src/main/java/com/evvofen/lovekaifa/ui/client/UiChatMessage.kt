package com.evvofen.lovekaifa.ui.client

import com.evvofen.lovekaifa.data.DevelopmentCaseRecommendCard
import com.evvofen.lovekaifa.data.MessageReplyRef
import com.evvofen.lovekaifa.data.ProjectSpec

/**
 * Shared by the pending-chat files of this module. Only id, text and role are required; every other field
 * defaults to null, and recalled to false, so a plain text message leaves them unset.
 */
internal data class UiChatMessage(
    val id: String,
    /** Server conversation sequence when available. */
    val seq: Long? = null,
    val text: String,
    val role: String,
    val timestampMs: Long? = null,
    val authorName: String? = null,
    val authorAvatar: String? = null,
    val mediaKind: String? = null,
    val mediaUrl: String? = null,
    val mediaCaption: String? = null,
    val mediaMime: String? = null,
    val mediaSize: Long? = null,
    val voiceDurationSec: Int? = null,
    val spec: ProjectSpec? = null,
    val specVariant: SpecCardVariant? = null,
    val caseCard: DevelopmentCaseRecommendCard? = null,
    val callRecord: PendingCallRecordUi? = null,
    val sendStatus: OutboundSendStatus? = null,
    /** Local media URI. */
    val localMediaUri: String? = null,
    val uploadProgress: Float? = null,
    val replyTo: String? = null,
    val reply: MessageReplyRef? = null,
    val recalled: Boolean = false,
)
