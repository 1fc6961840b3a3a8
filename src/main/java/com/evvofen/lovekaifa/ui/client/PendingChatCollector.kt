/*
 * Turns incoming realtime JSON frames for one pending chat into changes to a message list and an
 * error state that the UI also reads. emit branches on the frame type. Broadcasts either confirm a
 * local outbound entry or append a new entry. Recall frames and recalled acks go to applyRecalled,
 * plain acks confirm by clientMsgId, and blocked or error frames fail the matching entry or set
 * errorState. A 403-style error also reconnects the realtime client and launches a resend in
 * launchedScope, while scroll requests run in scope.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvofen.lovekaifa.core.MessageSeq
import com.evvofen.lovekaifa.core.RealtimeClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The names and avatars are fallbacks for frames that carry no author data: clientName and
 * clientAvatar are used for role user, and csName and csAvatar for any other role.
 */
internal class PendingChatCollector(
    private val pendingId: String,
    private val messages: SnapshotStateList<UiChatMessage>,
    private val clientName: String,
    private val csName: String,
    private val clientAvatar: String,
    private val csAvatar: String,
    private val scope: CoroutineScope,
    private val realtimeClient: RealtimeClient,
    private val launchedScope: CoroutineScope,
    private val stickToBottomState: MutableState<Boolean>,
    private val listState: LazyListState,
    private val errorState: MutableState<String?>,
) : FlowCollector<JSONObject> {

    /**
     * A frame with a missing or unknown type matches no branch and is ignored, because optString
     * returns an empty string for an absent key.
     */
    override suspend fun emit(frame: JSONObject) {
        when (frame.optString("type")) {
            "message_broadcast" -> {
                // A broadcast without a payload object is dropped.
                val payload = frame.optJSONObject("payload") ?: return
                val pid = payload.optString("pendingId")
                // A blank pendingId passes this filter, so untagged frames are still handled; only
                // a different non-blank id is rejected.
                if (pid.isNotBlank() && pid != pendingId) return
                // Group messages without a pendingId are not for this chat.
                if (payload.optString("groupId").isNotBlank() && pid.isBlank()) return
                val rawMid = payload.optString("messageId")
                // Without a server messageId a fresh client id is generated, so such a frame
                // cannot match an existing entry by id.
                val mid = if (rawMid.isBlank()) RealtimeClient.newClientMsgId() else rawMid
                // The raw seq is read only when present and not JSON null; if parsing yields null,
                // an optimistic seq after the current maximum in the list is used instead.
                val seq = MessageSeq.parse(if (payload.has("seq") && !payload.isNull("seq")) payload.get("seq") else null)
                    ?: MessageSeq.nextOptimistic(maxSeq(messages))
                val cmid = payload.optString("clientMsgId")
                // Echo of a message sent from this device: confirm the local entry instead of adding a new one.
                if (cmid.isNotBlank() && messages.any { it.id == cmid }) {
                    // The early return means no second entry is appended for an echoed message.
                    markOutboundSent(
                        messages,
                        clientMsgId = cmid,
                        messageId = mid,
                        timestampMs = parseTimestampMs(payload.optString("timestamp")),
                        seq = seq,
                    )
                    return
                }
                val content = wsContentObject(payload)
                // A null content makes the receiver null, and the nullable equals then returns
                // false, so only an explicit recalled kind takes this path.
                if (content?.optString("kind").equals("recalled", ignoreCase = true)) {
                    applyRecalled(messages, mid, clientMsgId = cmid.takeIf { it.isNotBlank() }, seq = seq)
                    return
                }
                val mediaMerged = contentMediaFromJson(content)
                val role = mapAuthorRole(payload.optString("authorRole"))
                // This text is used only for the matching below; the displayed text is computed
                // separately as textOut.
                val text = extractText(content) ?: ""
                // Without a clientMsgId, match the latest unconfirmed local user message with the
                // same text; a confirmed one is an earlier message, so the frame is a new one.
                if (cmid.isBlank() && role == "user" && mediaMerged == null && text.isNotBlank()) {
                    // indexOfLast picks the newest match, so if the same text is pending twice,
                    // the later entry is confirmed first.
                    val pendingIdx = messages.indexOfLast {
                        it.role == "user" && it.sendStatus != null && it.text == text && it.mediaUrl == null
                    }
                    if (pendingIdx >= 0) {
                        markOutboundSent(
                            messages,
                            clientMsgId = messages[pendingIdx].id,
                            messageId = mid,
                            timestampMs = parseTimestampMs(payload.optString("timestamp")),
                            seq = seq,
                        )
                        return
                    }
                }
                // Same for media messages, matched by kind and url.
                if (cmid.isBlank() && role == "user" && mediaMerged != null) {
                    // An entry matches only when it has role user, a non-null sendStatus, and the
                    // same media kind and url as the frame.
                    val pendingIdx = messages.indexOfLast {
                        it.role == "user" &&
                            it.sendStatus != null &&
                            it.mediaKind == mediaMerged.kind &&
                            it.mediaUrl == mediaMerged.url
                    }
                    if (pendingIdx >= 0) {
                        markOutboundSent(
                            messages,
                            clientMsgId = messages[pendingIdx].id,
                            messageId = mid,
                            timestampMs = parseTimestampMs(payload.optString("timestamp")),
                            seq = seq,
                        )
                        return
                    }
                }
                val specFromContent = parseProjectSpecFromJsonObject(content)
                val devCase = parseDevelopmentCaseCard(content)
                val callCard = pendingCallFromJson(content)
                // A call card's text wins. Spec, media or case cards get empty text. Otherwise
                // content text is used, then payload text. Example: no content and payload text
                // "hi" gives textOut "hi".
                val textOut =
                    callCard?.text
                        ?: if (specFromContent != null || mediaMerged != null || devCase != null) ""
                        else extractText(content) ?: payload.optString("text").takeIf { it.isNotBlank() }
                // A frame with no text and no card or media is dropped, so no empty bubble is
                // added.
                if (textOut.isNullOrBlank() &&
                    mediaMerged == null &&
                    specFromContent == null &&
                    devCase == null &&
                    callCard == null
                ) {
                    return
                }
                val replyParsed = parseReplyFromJson(payload, content)
                // replyTo comes from the payload first, then from content, and only if both are
                // blank from the parsed reply's messageId.
                val reply =
                    payload.optString("replyTo").ifBlank {
                        content?.optString("replyTo").orEmpty()
                    }.takeIf { it.isNotBlank() } ?: replyParsed?.messageId
                // This is checked before appendUnique, so the scroll step below can tell an update
                // of an existing id from a new message.
                val existed = messages.any { it.id == mid }
                // The spec variant falls back to Cs for role cs and to Ai for any other role,
                // including user.
                appendUnique(
                    messages,
                    UiChatMessage(
                        id = mid,
                        seq = seq,
                        text = textOut ?: "",
                        role = role,
                        timestampMs = parseTimestampMs(payload.optString("timestamp")),
                        authorName = payload.optString("authorName").takeIf { it.isNotBlank() }
                            ?: if (role == "user") clientName else csName,
                        authorAvatar = payload.optString("authorAvatar").takeIf { it.isNotBlank() }
                            ?: if (role == "user") clientAvatar else csAvatar,
                        mediaKind = mediaMerged?.kind,
                        mediaUrl = mediaMerged?.url,
                        mediaCaption = mediaMerged?.displayName,
                        mediaMime = mediaMerged?.mime,
                        mediaSize = mediaMerged?.size,
                        voiceDurationSec = mediaMerged?.durationSec,
                        spec = specFromContent?.first,
                        specVariant = specFromContent?.second ?: if (role == "cs") SpecCardVariant.Cs else SpecCardVariant.Ai,
                        caseCard = devCase,
                        callRecord = callCard,
                        reply = replyParsed,
                        replyTo = reply,
                    ),
                )
                // The list scrolls only when an existing id now carries a spec card and the view
                // is pinned to the bottom. The scroll runs in scope, so emit does not wait for it.
                if (existed && specFromContent != null && stickToBottomState.value) {
                    scope.launch {
                        scrollToBottom(listState)
                    }
                }
                // This runs only after a cs message has passed every filter and has been appended.
                if (role == "cs") {
                    ensureCsJoined(messages)
                }
            }
            "message_recalled", "message_recall" -> {
                val payload = frame.optJSONObject("payload") ?: return
                val pid = payload.optString("pendingId")
                if (pid.isNotBlank() && pid != pendingId) return
                // Group recalls without a pendingId are not for this chat.
                val gid = payload.optString("groupId")
                if (gid.isNotBlank() && pid.isBlank()) return
                val mid = payload.optString("messageId")
                // Unlike a broadcast, a recall without a messageId is ignored instead of getting a
                // generated id.
                if (mid.isBlank()) return
                // wireSeq may stay null here; no optimistic seq is substituted.
                val wireSeq = MessageSeq.parse(if (payload.has("seq") && !payload.isNull("seq")) payload.get("seq") else null)
                applyRecalled(
                    messages,
                    mid,
                    clientMsgId = payload.optString("clientMsgId").takeIf { it.isNotBlank() },
                    seq = wireSeq,
                )
            }
            "ack" -> {
                val payload = frame.optJSONObject("payload") ?: return
                // Acks have no pendingId filter, and a recalled ack is applied even when its
                // messageId is blank.
                if (payload.optBoolean("recalled")) {
                    val rid = payload.optString("messageId")
                    val rcmid = payload.optString("clientMsgId")
                    val wireSeq = MessageSeq.parse(if (payload.has("seq") && !payload.isNull("seq")) payload.get("seq") else null)
                    applyRecalled(messages, rid, clientMsgId = rcmid.takeIf { it.isNotBlank() }, seq = wireSeq)
                    return
                }
                val cmid = payload.optString("clientMsgId")
                val mid = payload.optString("messageId")
                // Acks without a clientMsgId are ignored; a blank messageId is passed as null and
                // no seq is supplied.
                if (cmid.isNotBlank()) {
                    markOutboundSent(
                        messages,
                        clientMsgId = cmid,
                        messageId = mid.takeIf { it.isNotBlank() },
                        timestampMs = parseTimestampMs(payload.optString("timestamp")),
                    )
                }
            }
            "message_blocked" -> {
                val payload = frame.optJSONObject("payload")
                // A missing payload or a blank reason falls back to the fixed default text.
                val reason = payload?.optString("reason")?.ifBlank { null } ?: "消息被拦截"
                val cmid = payload?.optString("clientMsgId")
                // With a clientMsgId the matching entry is failed; without one, only the shared
                // error text is set.
                if (!cmid.isNullOrBlank()) {
                    markOutboundFailed(messages, errorState, cmid, reason)
                } else {
                    errorState.value = reason
                }
            }
            "error" -> {
                val payload = frame.optJSONObject("payload")
                // optInt returns 0 when code is absent, so a missing code never matches 403 or 401
                // and the text checks decide.
                val code = payload?.optInt("code")
                val rawMsg = payload?.optString("message").orEmpty()
                val cmid = payload?.optString("clientMsgId")
                if (!cmid.isNullOrBlank()) {
                    // 403 and the permission text are checked first, so a 403 frame that also
                    // mentions authentication still gets the reconnect text.
                    val msg = when {
                        code == 403 || rawMsg.contains("无权限") ->
                            "发送失败，正在重试连接…"
                        code == 401 || rawMsg.contains("认证") || rawMsg.contains("Token") ->
                            "登录已失效，请重新登录"
                        rawMsg.isNotBlank() -> rawMsg
                        else -> "发送失败"
                    }
                    // 403 or permission text: keep the message as sending, reconnect and retry
                    // instead of failing it.
                    if (code == 403 || rawMsg.contains("无权限")) {
                        patchMessage(messages, cmid) { it.copy(sendStatus = OutboundSendStatus.Sending) }
                        errorState.value = msg
                        // The lookup comes after the patch, so m already has sendStatus Sending
                        // when it is handed to the resend.
                        val m = messages.find { it.id == cmid }
                        if (m != null && m.role == "user") {
                            // Both branches reconnect; only an entry with role user is also
                            // resent, and the resend runs in launchedScope.
                            realtimeClient.reconnectKeepingQueue()
                            launchedScope.launch {
                                awaitRealtimeAndResend(realtimeClient, m, pendingId, cmid, errorState, messages)
                            }
                        } else {
                            realtimeClient.reconnectKeepingQueue()
                        }
                    } else {
                        // Any other error, including 401, marks the entry as failed with the text
                        // chosen above.
                        markOutboundFailed(messages, errorState, cmid, msg)
                    }
                } else if (rawMsg.isNotBlank()) {
                    errorState.value =
                        when {
                            code == 403 || rawMsg.contains("无权限") -> "发送失败，正在重试连接…"
                            code == 401 || rawMsg.contains("认证") || rawMsg.contains("Token") -> "登录已失效，请重新登录"
                            else -> rawMsg
                        }
                }
            }
        }
    }

}
