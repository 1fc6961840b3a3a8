/*
 * Parses reply references out of message JSON, turns them into one-line previews and send-bar
 * drafts, and draws the quote block beneath a chat bubble. It also provides the message long-press
 * menu and the copy-to-clipboard path. Bubble quotes and drafts both build their preview text with
 * replyPreviewText, so the send bar and the bubble show the same text for a message. For copying,
 * rememberCopyMessageAction builds the text with messageCopyText, and copyTextToClipboard writes
 * it to the clipboard and shows a toast.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvofen.lovekaifa.core.voiceReplyPreview
import com.evvofen.lovekaifa.data.MessageReplyRef
import com.evvofen.lovekaifa.ui.theme.LoginColors

import org.json.JSONObject

/**
 * Returns null when messageId is null or blank after trimming, so a reply reference with no id
 * never becomes a draft. A blank author name falls back to "用户".
 */
internal fun MessageReplyRef.toDraft(): ReplyDraft? {
    val id = messageId?.trim().orEmpty()
    if (id.isEmpty()) return null
    return ReplyDraft(
        messageId = id,
        authorName = authorName?.takeIf { it.isNotBlank() } ?: "用户",
        preview = replyPreviewText(kind, text, src),
        kind = kind,
    )
}

/**
 * Any non-blank trimmed text is returned as it is. The kind is consulted only when the text is
 * blank, and it is matched case-insensitively after trimming.
 */
internal fun replyPreviewText(kind: String?, text: String?, src: String? = null): String {
    val k = kind?.trim()?.lowercase().orEmpty()
    val txt = text?.trim().orEmpty()
    // The chosen preview is cut to 80 characters. "spec" is tested before "progress", so a kind
    // containing both gives "[需求卡片]". Example: kind " Image " with null text becomes "image" and
    // yields "[图片]".
    return when {
        txt.isNotBlank() && (k == "voice" || txt.startsWith("[语音]") || txt.startsWith("语音消息")) ->
            txt
        txt.isNotBlank() -> txt
        // This branch is reached only with blank text, so the digit filter runs over an empty
        // string.
        k == "voice" -> voiceReplyPreview(txt.filter { it.isDigit() }.toIntOrNull())
        k == "image" -> "[图片]"
        k == "video" -> "[视频]"
        k == "file" -> "[文件]"
        k.contains("spec") -> "[需求卡片]"
        k.contains("progress") -> "[每日进度]"
        // Any other kind that still has a src falls to a generic media tag; with no src either,
        // the result is "[消息]".
        !src.isNullOrBlank() -> "[媒体]"
        else -> "[消息]"
    }.take(80)
}

/**
 * Looks for the reply object in payload first and then in content, and returns null if neither has
 * one. org.json optString yields "" for missing keys, so every optional field is turned from blank
 * into null.
 */
internal fun parseReplyFromJson(payload: JSONObject?, content: JSONObject?): MessageReplyRef? {
    val rj = payload?.optJSONObject("reply") ?: content?.optJSONObject("reply") ?: return null
    // The id comes from reply.messageId, then from content.replyTo, then from payload.replyTo, in
    // that order.
    val messageId = rj.optString("messageId").ifBlank {
        content?.optString("replyTo").orEmpty().ifBlank { payload?.optString("replyTo").orEmpty() }
    }
    // A reply with no resolvable id is dropped entirely rather than returned half-filled.
    if (messageId.isBlank()) return null
    return MessageReplyRef(
        messageId = messageId,
        authorId = rj.optString("authorId").takeIf { it.isNotBlank() },
        authorName = rj.optString("authorName").takeIf { it.isNotBlank() },
        authorRole = rj.optString("authorRole").takeIf { it.isNotBlank() },
        kind = rj.optString("kind").takeIf { it.isNotBlank() },
        text = rj.optString("text").takeIf { it.isNotBlank() },
        src = rj.optString("src").ifBlank { rj.optString("url") }.takeIf { it.isNotBlank() },
    )
}

/** 引用块（可点击，预览单行省略） */
@Composable
internal fun QuoteReplyBlock(
    reply: MessageReplyRef,
    alignEnd: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val nameColor = Color(0xFF8A8A8A)
    val previewColor = Color(0xFFA3A3A3)
    val bg = Color(0xFFF0F0F0)
    // Uses the same "用户" fallback as toDraft, so the bubble and the draft show the same name.
    val name = reply.authorName?.takeIf { it.isNotBlank() } ?: "用户"
    val preview = replyPreviewText(reply.kind, reply.text, reply.src)
    // The block is clickable only when onClick is supplied. A null indication means a tap shows no
    // ripple.
    val clickModifier = if (onClick != null) {
        Modifier.clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
    } else {
        Modifier
    }
    // clip is applied before background so the grey fill takes the rounded corners. Padding comes
    // after clickable, so the padded area also receives taps.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .then(clickModifier)
            .padding(horizontal = 8.dp, vertical = 5.dp),
    ) {
        Text(name, color = nameColor, fontSize = 10.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(1.dp))
        Text(preview, color = previewColor, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 引用块贴在气泡下方（按气泡宽度，不会横穿对话） */
@Composable
internal fun MessageWithQuoteBelow(
    ref: MessageReplyRef?,
    alignEnd: Boolean,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    mainContent: @Composable () -> Unit,
) {
    // With no reference there is nothing to measure against, so the content is wrapped in a plain
    // Box and subcomposition is skipped.
    if (ref == null) {
        Box(modifier) { mainContent() }
        return
    }
    // Measures the bubble first, then measures the quote with its max width capped at the bubble's
    // width. This keeps the quote from stretching across the conversation. Example: bubble 200px
    // with a parent max of 300px gives a quote max of 200px and a total width of 200px.
    SubcomposeLayout(modifier) { constraints ->
        val mainPlaceables = subcompose("main") { mainContent() }.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        val mainW = mainPlaceables.maxOfOrNull { it.width } ?: 0
        // The width is kept at 1px or more, so an empty main slot never passes a zero max width to
        // the quote.
        val contentW = mainW.coerceAtLeast(1)
        // Heights are summed because several root placeables are stacked vertically.
        val mainH = mainPlaceables.sumOf { it.height }
        val gapPx = 4.dp.roundToPx()

        val quotePlaceables = subcompose("quote") {
            QuoteReplyBlock(reply = ref, alignEnd = alignEnd, onClick = onClick)
        }.map {
            it.measure(constraints.copy(minWidth = 0, maxWidth = contentW.coerceAtMost(constraints.maxWidth), minHeight = 0))
        }
        val quoteW = quotePlaceables.maxOfOrNull { it.width } ?: 0
        val quoteH = quotePlaceables.sumOf { it.height }
        // Caps the layout width at the parent's maximum.
        val w = maxOf(contentW, quoteW).coerceAtMost(constraints.maxWidth)
        val h = mainH + gapPx + quoteH
        // Each child is right-aligned by offsetting it by w minus its width when alignEnd is true.
        // placeRelative mirrors the position in right-to-left layouts.
        layout(w, h) {
            var y = 0
            mainPlaceables.forEach { p ->
                p.placeRelative(if (alignEnd) w - p.width else 0, y)
                y += p.height
            }
            // The 4dp gap is added once, between the bubble stack and the quote stack.
            y += gapPx
            quotePlaceables.forEach { p ->
                p.placeRelative(if (alignEnd) w - p.width else 0, y)
                y += p.height
            }
        }
    }
}

/** 发送条上的回复草稿 */
@Composable
internal fun ReplyDraftBar(draft: ReplyDraft, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    // The weighted Column takes the leftover width, so a long preview is ellipsized and the close
    // icon stays visible.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F7))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(3.dp).height(28.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFF07C160)))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text("回复 ${draft.authorName}", color = Color(0xFF07C160), fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(draft.preview, color = Color(0xFF888888), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Tapping the close icon calls onCancel with no ripple. Clearing the draft is left to the
        // caller.
        Icon(Icons.Default.Close, "取消引用", Modifier.size(22.dp).clickable(remember { MutableInteractionSource() }, null, onClick = onCancel), tint = Color(0xFFA3A3A3))
    }
}

/** 消息操作小气泡菜单（引用 / 复制 / 撤回） */
@Composable
internal fun MessageActionMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onReply: (() -> Unit)? = null,
    onCopy: (() -> Unit)? = null,
    onRecall: (() -> Unit)? = null,
    isMine: Boolean = false,
) {
    // A row is drawn only for each non-null callback, always in the order reply, copy, recall.
    // With all three null the menu is empty. For the user's own messages the menu is shifted 8dp
    // to the left.
    val shape = RoundedCornerShape(16.dp)
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        shape = shape,
        containerColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 10.dp,
        border = BorderStroke(1.dp, Color(0x14000000)),
        modifier = Modifier.widthIn(min = 168.dp),
        offset = DpOffset(if (isMine) (-8).dp else 0.dp, 4.dp),
    ) {
        // The menu is dismissed before the action runs, so the action starts with the menu already
        // closed.
        onReply?.let { reply ->
            MessageActionMenuRow(
                icon = Icons.AutoMirrored.Outlined.Reply,
                label = "引用",
                onClick = {
                    onDismiss()
                    reply()
                },
            )
        }
        onCopy?.let { copy ->
            MessageActionMenuRow(
                icon = Icons.Outlined.ContentCopy,
                label = "复制",
                onClick = {
                    onDismiss()
                    copy()
                },
            )
        }
        onRecall?.let { recall ->
            MessageActionMenuRow(
                icon = Icons.AutoMirrored.Outlined.Undo,
                label = "撤回",
                onClick = {
                    onDismiss()
                    recall()
                },
            )
        }
    }
}

/**
 * A circular icon badge beside a label. The icon has no content description because the label text
 * already names the action.
 */
@Composable
private fun MessageActionMenuRow(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color(0xFFF4F4F5)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF404040),
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text = label,
            color = LoginColors.Title,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Trims the text first. If nothing is left, a "没有可复制的内容" toast is shown and the clipboard is left
 * untouched. Otherwise the trimmed text is stored as plain text labelled "message" and the given
 * toast is shown.
 */
internal fun copyTextToClipboard(context: Context, text: String, toast: String = "已复制") {
    val t = text.trim()
    if (t.isEmpty()) {
        Toast.makeText(context, "没有可复制的内容", Toast.LENGTH_SHORT).show()
        return
    }
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("message", t))
    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
}

/**
 * Non-blank message text always wins. Otherwise the copied value depends on the lowercased media
 * kind. For a file, the caption and the URL are joined by a newline, falling back to "[文件]" when
 * both are blank. Example: a voice caption of "12秒" yields 12 for voiceReplyPreview. An unknown
 * kind with no URL gives "", which copyTextToClipboard then reports as nothing to copy.
 */
internal fun messageCopyText(text: String?, mediaKind: String?, mediaUrl: String?, mediaCaption: String? = null): String {
    val t = text?.trim().orEmpty()
    if (t.isNotBlank()) return t
    val link = mediaUrl?.takeIf { it.isNotBlank() }
    return when (mediaKind?.lowercase().orEmpty()) {
        "file" -> listOfNotNull(mediaCaption?.takeIf { it.isNotBlank() }, link).joinToString("\n").ifBlank { "[文件]" }
        "image" -> link ?: "[图片]"
        "video" -> link ?: "[视频]"
        "voice" -> voiceReplyPreview(mediaCaption?.filter { it.isDigit() }?.toIntOrNull())
        else -> link.orEmpty()
    }
}

/**
 * The returned lambda is recreated only when one of the four inputs changes. It captures the
 * composition's Context, so the copy runs later on tap without composition access.
 */
@Composable
internal fun rememberCopyMessageAction(
    text: String?,
    mediaKind: String?,
    mediaUrl: String?,
    mediaCaption: String? = null,
): () -> Unit {
    val context = LocalContext.current
    return remember(text, mediaKind, mediaUrl, mediaCaption) {
        {
            copyTextToClipboard(context, messageCopyText(text, mediaKind, mediaUrl, mediaCaption))
        }
    }
}
