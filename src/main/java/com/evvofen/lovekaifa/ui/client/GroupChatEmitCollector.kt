/*
 * Applies realtime JSON events for one group chat to Compose state that the UI observes. The
 * collector's emit method switches on the event's "type". It inserts, merges, confirms, fails or
 * recalls rows in the shared message list, refreshes the group detail, and sets an error text.
 * Outgoing rows are matched to server echoes by clientMsgId first, then by media URL or identical
 * text. After a broadcast adds or updates a row, a read report is sent. The message list is
 * changed in place, so each change reaches observers directly.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.evvofen.lovekaifa.core.MessageSeq
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.ClientRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

/**
 * Every dependency is injected, and the collector holds no state of its own. The messages list,
 * lastReportedReadId, groupState and errorState belong to the caller and are written here from
 * emit. groupId filters broadcast and recall events and selects the group that is refetched.
 */
internal class GroupChatEmitCollector(
    private val groupId: String,
    private val messages: SnapshotStateList<GroupUiMessage>,
    private val scope: CoroutineScope,
    private val lastReportedReadId: MutableState<String?>,
    private val clientRepository: ClientRepository,
    private val groupState: MutableState<ClientGroup?>,
    private val errorState: MutableState<String?>,
) : FlowCollector<JSONObject> {
    /** The shared attachment of a content, as this chat's media. */
    private fun contentMediaFromJson(content: JSONObject?): MediaParsed? =
        com.evvofen.lovekaifa.ui.client.contentMediaFromJson(content)?.let { MediaParsed(it.kind, it.url, it.displayName, it.mime, it.size, it.durationSec) }

    /**
     * Events are dispatched on their "type". A missing type reads as an empty string, and no
     * branch matches it. Nothing happens for any type not listed here.
     */
    override suspend fun emit(value: JSONObject) {
        when (value.optString("type")) {
                    "message_broadcast" -> {
                        // A broadcast without a payload object is ignored, as is one for another
                        // group.
                        val payload = value.optJSONObject("payload") ?: return
                        val payloadGroupId = payload.optString("groupId")
                        if (payloadGroupId.isNotBlank() && payloadGroupId != groupId) return
                        // A broadcast with no groupId at all is not applied to this chat.
                        if (payloadGroupId.isBlank()) {
                            if (payload.optString("pendingId").isNotBlank()) return
                            return
                        }
                        // When the server sends no messageId, a fresh client id keys the row
                        // instead.
                        val messageId = payload.optString("messageId").ifBlank { RealtimeClient.newClientMsgId() }
                        val serverSeq = MessageSeq.parse(if (payload.has("seq") && !payload.isNull("seq")) payload.get("seq") else null)
                        // Only when the payload lacks a usable seq is a local seq derived from the
                        // highest seq in the list.
                        val messageSeq = serverSeq ?: MessageSeq.nextOptimistic(maxSeq(messages))
                        val clientMsgId = payload.optString("clientMsgId")

                        // The first match is by clientMsgId. If a local row already carries that
                        // id, the echo only confirms it, and no new row is created.
                        if (clientMsgId.isNotBlank()) {
                            val matched = messages.any { it.id == clientMsgId }
                            if (matched) {
                                markOutboundSent(
                                    messages,
                                    groupId,
                                    scope,
                                    lastReportedReadId,
                                    clientRepository,
                                    clientMsgId,
                                    messageId,
                                    parseTs(payload.optString("timestamp")),
                                    messageSeq,
                                )
                                return
                            }
                        }

                        val content = payloadContentObject(payload)
                        val authorRole = payload.optString("authorRole")
                        // The content's own "kind" wins. If it is blank or content is null, the
                        // payload's "contentKind" or "content_kind" is used. The result is
                        // lowercased, so "Recalled" and "recalled" behave alike.
                        val contentKind = (content?.optString("kind")?.lowercase() ?: "").ifBlank {
                            payload.optString("contentKind").ifBlank { payload.optString("content_kind") }.lowercase()
                        }
                        // A recalled broadcast hides or marks the existing row by server id,
                        // client id and seq. It never inserts a row.
                        if (contentKind == "recalled") {
                            applyRecalled(
                                messages,
                                recalledMessageId = messageId,
                                recalledClientMsgId = clientMsgId.takeIf { it.isNotBlank() },
                                recalledSeq = messageSeq,
                            )
                            return
                        }
                        val callRecord = callRecordFromJson(content)
                        // Both spellings of the progress-review kind are accepted. Rows whose
                        // progressReport carries the same reportId are updated in place.
                        if (contentKind == "progress-review" || contentKind == "progress_review") {
                            val reportId = content?.optString("reportId").orEmpty()
                            if (reportId.isNotBlank()) {
                                val feedback = content?.optString("feedback").orEmpty().ifBlank { null }
                                // A review counts as confirmed when "confirmed" is true or
                                // "reviewStatus" is exactly "confirmed".
                                val confirmedBool = (content?.optBoolean("confirmed") == true) ||
                                    ((content?.optString("reviewStatus")).orEmpty() == "confirmed")
                                // Here is how the status is chosen. Confirmed wins. Otherwise any
                                // feedback means "commented". Otherwise the server's reviewStatus
                                // is passed through, which may be an empty string. For example,
                                // {reportId:"r1", feedback:"ok"} gives "commented".
                                val reviewStatusFromServer = when {
                                    confirmedBool -> "confirmed"
                                    feedback != null -> "commented"
                                    else -> content?.optString("reviewStatus") ?: "commented"
                                }
                                // Every report row with this reportId is patched, not only the
                                // first. A missing feedback keeps the row's earlier
                                // clientFeedback.
                                messages.indices.forEach { idx ->
                                    val reportMsg = messages[idx].progressReport ?: return@forEach
                                    if (reportMsg.reportId != reportId) return@forEach
                                    messages[idx] = messages[idx].copy(
                                        progressReport = reportMsg.copy(
                                            clientFeedback = feedback ?: reportMsg.clientFeedback,
                                            reviewStatus = reviewStatusFromServer,
                                            confirmed = confirmedBool || reviewStatusFromServer == "confirmed",
                                        ),
                                    )
                                }
                                // A confirmed review may replace a local confirmation tip rather
                                // than add a second one. If no tip matches, control falls through
                                // and a normal system row is appended.
                                if (confirmedBool) {
                                    val reportDate = content?.optString("reportDate")?.ifBlank { null }
                                    val replaceText = content?.optString("text")?.ifBlank { null }
                                    // First check pending local tip
                                    val pendingIdx = messages.indexOfFirst {
                                        isLocalOrMatchingProgressConfirmTip(
                                            it,
                                            reportId = reportId,
                                            reportDate = reportDate,
                                            fallbackText = replaceText,
                                        )
                                    }
                                    if (pendingIdx >= 0) {
                                        val pending = messages[pendingIdx]
                                        // The server timestamp and text are used when present.
                                        // Otherwise the tip's own values are kept.
                                        val tipTs = parseTs(payload.optString("timestamp")) ?: pending.timestampMs
                                        val tipText = replaceText ?: pending.text
                                        messages[pendingIdx] = pending.copy(
                                            id = messageId,
                                            seq = messageSeq,
                                            text = tipText,
                                            side = "system",
                                            authorRole = "system",
                                            timestampMs = tipTs,
                                        )
                                        // Rows are re-sorted because the tip now has a server seq.
                                        // Rows without a seq go after all sequenced ones, and
                                        // "pending-" rows come last. For example, seqs 3, null
                                        // ("abc"), 5, null ("pending-1") sort to 3, 5, abc,
                                        // pending-1. The sort is stable, so ties keep their order.
                                        val sorted = messages.sortedBy { m ->
                                            m.seq ?: if (m.id.startsWith("pending-")) Long.MAX_VALUE else Long.MAX_VALUE - 1L
                                        }
                                        // Clearing and re-adding replaces the list's contents with
                                        // the sorted rows.
                                        messages.clear()
                                        messages.addAll(sorted)
                                        return
                                    }
                                }
                            }
                        }
                        // Progress reviews, "system" content, recalled content and a system
                        // authorRole (in any letter case) all render as system rows. Any other
                        // authorRole goes through mapSide.
                        val side = if (contentKind == "progress-review" || contentKind == "progress_review" || contentKind == "system" || contentKind == "recalled" || authorRole.equals("system", ignoreCase = true)) "system" else mapSide(authorRole)
                        val media = contentMediaFromJson(content)
                        val report = progressReportFromJson(content)
                        val (spec, variant) = specFromJson(content)
                        var text = extractText(content).orEmpty()
                        // A call record's text takes priority. A blank text gets the fixed
                        // placeholder only on a system row that has no report, media or spec to
                        // show. Other rows keep an empty text.
                        text = callRecord?.text ?: text.ifBlank {
                            when {
                                side != "system" -> ""
                                report != null -> ""
                                media != null -> ""
                                spec != null -> ""
                                else -> "[系统消息]"
                            }
                        }
                        val reply = parseReplyFromJson(payload, content)
                        // replyTo is taken from the payload first, then from the content. Failing
                        // both, the parsed reply's messageId is used, and otherwise it stays null.
                        val replyTo = payload.optString("replyTo").ifBlank { content?.optString("replyTo").orEmpty() }.ifBlank { null } ?: reply?.messageId

                        if (side == "user" && media != null) {
                            // A user media echo without a usable clientMsgId is matched by media
                            // kind and URL on an unconfirmed row. indexOfLast picks the newest
                            // candidate.
                            val pendingIdx = messages.indexOfLast { msg ->
                                msg.side == "user" &&
                                    msg.sendStatus != null &&
                                    msg.mediaKind == media.kind &&
                                    msg.mediaUrl == media.url
                            }.takeIf { it >= 0 }
                            if (pendingIdx != null) {
                                markOutboundSent(
                                    messages,
                                    groupId,
                                    scope,
                                    lastReportedReadId,
                                    clientRepository,
                                    messages[pendingIdx].id,
                                    messageId,
                                    parseTs(payload.optString("timestamp")),
                                    messageSeq,
                                )
                                return
                            }
                        }
                        // This branch is reached only when no clientMsgId match was found above.
                        if (side == "user" && media == null && text.isNotBlank()) {
                            // A plain-text user echo is matched by identical text on an unconfirmed
                            // row without media. Two unsent rows with the same text resolve to the
                            // newest one.
                            val pendingIdx = messages.indexOfLast { msg ->
                                msg.side == "user" &&
                                    msg.sendStatus != null &&
                                    msg.text == text &&
                                    msg.mediaUrl == null
                            }.takeIf { it >= 0 }
                            if (pendingIdx != null) {
                                markOutboundSent(
                                    messages,
                                    groupId,
                                    scope,
                                    lastReportedReadId,
                                    clientRepository,
                                    messages[pendingIdx].id,
                                    messageId,
                                    parseTs(payload.optString("timestamp")),
                                    messageSeq,
                                )
                                // The row's position is looked up again, because the confirmation
                                // may have changed its id. Rows are re-sorted after the new seq is
                                // set, using the same ordering as the tip case.
                                if (reply != null) {
                                    val idx = messages.indexOfFirst { it.id == messageId || it.id == messages.getOrNull(pendingIdx)?.id }
                                    if (idx >= 0) {
                                        messages[idx] = messages[idx].copy(
                                            id = messageId,
                                            seq = messageSeq,
                                            replyTo = replyTo,
                                            reply = reply,
                                        )
                                        val sorted = messages.sortedBy { m ->
                                            m.seq ?: if (m.id.startsWith("pending-")) Long.MAX_VALUE else Long.MAX_VALUE - 1L
                                        }
                                        messages.clear()
                                        messages.addAll(sorted)
                                    }
                                }
                                // A matched text echo returns before the duplicate-id check and
                                // the read report.
                                return
                            }
                        }

                        // An existing row with the same server id is refreshed rather than
                        // duplicated.
                        val idx = messages.indexOfFirst { it.id == messageId }
                        if (idx >= 0) {
                            val old = messages[idx]
                            // Server fields that are missing keep the old row's values.
                            // sendStatus, localMediaUri and uploadProgress come only from the old
                            // row, so local send state survives the refresh.
                            val incoming = GroupUiMessage(
                                id = messageId,
                                seq = messageSeq,
                                text = text,
                                side = side,
                                authorRole = if (side == "system") "system" else authorRole,
                                authorName = payload.optString("authorName").takeIf { it.isNotBlank() } ?: old.authorName,
                                authorAvatar = payload.optString("authorAvatar").takeIf { it.isNotBlank() } ?: old.authorAvatar,
                                timestampMs = parseTs(payload.optString("timestamp")) ?: old.timestampMs,
                                mediaKind = media?.kind ?: old.mediaKind,
                                mediaUrl = media?.url ?: old.mediaUrl,
                                mediaCaption = media?.caption ?: old.mediaCaption,
                                mediaMime = media?.mime ?: old.mediaMime,
                                mediaSize = media?.size ?: old.mediaSize,
                                voiceDurationSec = media?.durationSec ?: old.voiceDurationSec,
                                spec = spec ?: old.spec,
                                specVariant = variant ?: old.specVariant,
                                progressReport = report ?: old.progressReport,
                                callRecord = callRecord ?: old.callRecord,
                                sendStatus = old.sendStatus,
                                localMediaUri = old.localMediaUri,
                                uploadProgress = old.uploadProgress,
                                replyTo = replyTo ?: old.replyTo,
                                reply = reply ?: old.reply,
                            )
                            // The old and incoming rows are reconciled by preferGroupUiMessage,
                            // and the result goes through appendUnique.
                            val merged = preferGroupUiMessage(old, incoming)
                            appendUnique(messages, merged)
                        } else {
                            appendUnique(
                                messages,
                                GroupUiMessage(
                                    id = messageId,
                                    seq = messageSeq,
                                    text = text,
                                    side = side,
                                    authorRole = if (side == "system") "system" else authorRole,
                                    authorName = payload.optString("authorName").takeIf { it.isNotBlank() },
                                    authorAvatar = payload.optString("authorAvatar").takeIf { it.isNotBlank() },
                                    timestampMs = parseTs(payload.optString("timestamp")),
                                    mediaKind = media?.kind,
                                    mediaUrl = media?.url,
                                    mediaCaption = media?.caption,
                                    mediaMime = media?.mime,
                                    mediaSize = media?.size,
                                    voiceDurationSec = media?.durationSec,
                                    spec = spec,
                                    specVariant = variant,
                                    progressReport = report,
                                    callRecord = callRecord,
                                    replyTo = replyTo,
                                    reply = reply,
                                ),
                            )
                        }
                        // A read report follows only the paths that add or refresh a row by server
                        // id. Every early return above skips it.
                        reportGroupRead(groupId, scope, messages, lastReportedReadId, clientRepository)
                    }
                    "message_blocked" -> {
                        val payload = value.optJSONObject("payload")
                        // A blank or missing reason, or no payload, gets the default text.
                        val reason = payload?.optString("reason")?.ifBlank { null } ?: "消息被拦截"
                        val clientMsgId = payload?.optString("clientMsgId").orEmpty()
                        // A blocked send is tied to its outgoing row when clientMsgId is present.
                        // Otherwise the reason is only shown as a screen-level error.
                        if (clientMsgId.isNotBlank()) markOutboundFailed(messages, errorState, clientMsgId, reason) else errorState.value = reason
                    }
                    "group_updated" -> {
                        val payload = value.optJSONObject("payload") ?: return
                        // An update for another group, or one without a groupId, is ignored.
                        if (payload.optString("groupId") != groupId) return
                        // The group detail is refetched. If the fetch throws, runCatching swallows
                        // the failure and groupState keeps its previous value.
                        runCatching { groupState.value = clientRepository.groupDetail(groupId) }
                    }
                    "ack" -> {
                        val payload = value.optJSONObject("payload") ?: return
                        // An ack flagged "recalled" marks a recall instead of a delivery. A blank
                        // clientMsgId is passed as null, so only the server id and seq can match.
                        if (payload.optBoolean("recalled")) {
                            val msgId = payload.optString("messageId")
                            val clientMsgId = payload.optString("clientMsgId")
                            applyRecalled(
                                messages,
                                recalledMessageId = msgId,
                                recalledClientMsgId = clientMsgId.ifBlank { null },
                                recalledSeq = MessageSeq.parse(if (payload.has("seq") && !payload.isNull("seq")) payload.get("seq") else null),
                            )
                            return
                        }
                        val localId = payload.optString("clientMsgId")
                        val messageId = payload.optString("messageId")
                        // An ack needs a clientMsgId to confirm anything. A blank server messageId
                        // is passed as null, and no seq is supplied here.
                        if (localId.isNotBlank()) markOutboundSent(messages, groupId, scope, lastReportedReadId, clientRepository, localId, messageId.ifBlank { null }, parseTs(payload.optString("timestamp")))
                    }
                    "error" -> {
                        val payload = value.optJSONObject("payload")
                        val message = payload?.optString("message")?.ifBlank { null }
                        val clientMsgId = payload?.optString("clientMsgId").orEmpty()
                        // A failure tied to a clientMsgId marks that row failed, using a default
                        // text if no message came. An error without a clientMsgId sets errorState
                        // only when a message is present.
                        if (clientMsgId.isNotBlank()) markOutboundFailed(messages, errorState, clientMsgId, message ?: "发送失败") else if (message != null) errorState.value = message
                    }
                    "message_recalled", "message_recall" -> {
                        val payload = value.optJSONObject("payload") ?: return
                        val payloadGroupId = payload.optString("groupId")
                        // Both recall event names share the group filter used for broadcasts. The
                        // one difference is that a payload with no groupId is dropped only when it
                        // carries a pendingId.
                        if (payloadGroupId.isNotBlank() && payloadGroupId != groupId) return
                        if (payloadGroupId.isBlank() && payload.optString("pendingId").isNotBlank()) return
                        val recalledMessageId = payload.optString("messageId")
                        // A recall without a server messageId is ignored, even if it names a
                        // clientMsgId.
                        if (recalledMessageId.isNotBlank()) {
                            applyRecalled(
                                messages,
                                recalledMessageId = recalledMessageId,
                                recalledClientMsgId = payload.optString("clientMsgId").ifBlank { null },
                                recalledSeq = MessageSeq.parse(if (payload.has("seq") && !payload.isNull("seq")) payload.get("seq") else null),
                            )
                        }
                    }
        }
    }
}
