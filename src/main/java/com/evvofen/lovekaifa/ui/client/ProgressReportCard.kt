/*
 * Renders a developer's progress report as a card in the chat, and lets the client confirm it or
 * send feedback. The file also holds converters and helpers for the confirmation tip's id. Report
 * data reaches the card as ProgressReportUi, built either from a message's JSON content by
 * progressReportFromJson or from a repository ProgressReportItem by toUi. Both default a missing
 * review status to "pending", the only state in which the card shows the feedback box and buttons.
 * A review goes through clientRepository.reviewProgress and hands the merged report to onReviewed,
 * so the caller owns the update; a confirmation also emits a tip text through onReadSync, whose
 * system row progressConfirmLocalId names and isLocalOrMatchingProgressConfirmTip finds.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evvofen.lovekaifa.core.MediaUrl
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.ProgressReportItem
import com.evvofen.lovekaifa.ui.components.RoleAvatar
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget
import com.evvofen.lovekaifa.ui.theme.LoginColors
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject

/**
 * A developer's daily progress report. Until it is reviewed the client confirms it or sends
 * feedback (reviewProgress); the reviewed report goes to onReviewed, and a confirmation's tip to
 * onReadSync.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProgressReportCard(
    report: ProgressReportUi,
    fallbackAuthor: String,
    authorAvatarUrl: String?,
    timestampMs: Long?,
    projectId: String?,
    clientRepository: ClientRepository,
    onOpenMedia: (MediaViewerTarget) -> Unit,
    onReviewed: (ProgressReportUi) -> Unit,
    onReadSync: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on reportId, so typed feedback is dropped when this card is recomposed for a different
    // report; busy and error are not keyed.
    var feedback by remember(report.reportId) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Returns without doing anything when projectId or reportId is null, or while an earlier
    // submission is still running, so a double tap sends one request. confirmed=true comes from
    // the confirm button and false from the feedback button; the current feedback text is sent in
    // both cases.
    fun review(confirmed: Boolean) {
        val pid = projectId ?: return
        val rid = report.reportId ?: return
        if (busy) return
        busy = true
        error = null
        scope.launch {
            // Server fields win and a null field falls back to the local value: a confirm whose
            // item has null reviewStatus and null confirmed yields reviewStatus "confirmed" and
            // confirmed true, while clientFeedback keeps the report's earlier value.
            runCatching { clientRepository.reviewProgress(pid, rid, feedback, confirmed) }
                .onSuccess { item ->
                    onReviewed(
                        report.copy(
                            clientFeedback = item.clientFeedback ?: report.clientFeedback,
                            reviewStatus = item.reviewStatus ?: if (confirmed) "confirmed" else "commented",
                            confirmed = item.confirmed ?: confirmed,
                        ),
                    )
                    // Cleared only on success, so after a failure the typed text stays in the box
                    // for another try.
                    feedback = ""
                    // Only a confirmation produces a tip; a null date still yields a text, with an
                    // empty date part.
                    if (confirmed) onReadSync("已确认 ${report.date.orEmpty()} 的进度汇报")
                }
                .onFailure { error = it.message ?: "提交失败" }
            // Reached after either outcome and re-enables the buttons; a thrown error does not
            // propagate but becomes the message shown at the bottom of the card.
            busy = false
        }
    }

    Row(Modifier.fillMaxWidth()) {
        RoleAvatar(authorAvatarUrl, "developer", fallbackAuthor, size = 38.dp)
        Spacer(Modifier.width(8.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .padding(12.dp)
                .testTag("progress_report_${report.reportId.orEmpty()}"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Author alone when timestampMs is null; otherwise the author and the formatted time,
            // joined by a middle dot.
            Text(
                listOfNotNull(fallbackAuthor, timestampMs?.let(::formatWeChatTime)).joinToString(" · "),
                color = SubMuted,
                fontSize = 12.sp,
            )
            Text("进度汇报 ${report.date.orEmpty()}", color = LoginColors.Title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(report.summary, color = LoginColors.Title, fontSize = 14.sp)
            if (report.screenshots.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each thumbnail loads the List image variant, while a tap opens the fully
                    // resolved URL, falling back to the raw string when MediaUrl.resolve returns
                    // null.
                    report.screenshots.forEach { url ->
                        AsyncImage(
                            model = MediaUrl.resolve(url, MediaUrl.ImageVariant.List),
                            contentDescription = "进度截图",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(64.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(LoginColors.FieldBg)
                                .clickable { onOpenMedia(MediaViewerTarget.Image(MediaUrl.resolve(url) ?: url)) },
                        )
                    }
                }
            }
            // Blank feedback counts as none and shows no line.
            report.clientFeedback?.takeIf { it.isNotBlank() }?.let {
                Text("我的反馈：$it", color = LoginColors.Subtitle, fontSize = 13.sp)
            }
            when {
                // Order matters: the confirmed flag or status "confirmed" is checked first; any
                // other status except "pending", including an unknown one, shows as feedback sent;
                // only "pending" reaches the input and buttons.
                report.confirmed || report.reviewStatus == "confirmed" -> Text("已确认", color = SubMuted, fontSize = 13.sp)
                report.reviewStatus != "pending" -> Text("已反馈", color = SubMuted, fontSize = 13.sp)
                else -> {
                    BasicTextField(
                        value = feedback,
                        onValueChange = { feedback = it },
                        textStyle = TextStyle(color = LoginColors.Title, fontSize = 14.sp),
                        cursorBrush = SolidColor(LoginColors.Title),
                        maxLines = 3,
                        decorationBox = { inner ->
                            if (feedback.isEmpty()) Text("反馈意见（可选）", color = SubMuted, fontSize = 14.sp)
                            inner()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(LoginColors.FieldBg)
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                            .testTag("progress_feedback"),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ReviewButton("确认", enabled = !busy, tag = "progress_confirm") { review(true) }
                        // Confirm needs no text, but feedback is enabled only when the text has a
                        // non-blank character, so this button never sends an empty comment.
                        ReviewButton("反馈", enabled = !busy && feedback.isNotBlank(), tag = "progress_send_feedback") { review(false) }
                    }
                }
            }
            // Shown under whichever review state is displayed, until the next submission clears
            // it.
            error?.let { Text(it, color = LoginColors.Error, fontSize = 12.sp) }
        }
    }
}

/**
 * A text drawn as a button; when disabled it takes the disabled colours and clickable(enabled =
 * false) ignores taps, so onClick does not run.
 */
@Composable
private fun ReviewButton(text: String, enabled: Boolean, tag: String, onClick: () -> Unit) {
    Text(
        text,
        color = if (enabled) LoginColors.ButtonTextOnDark else LoginColors.ButtonTextDisabled,
        fontSize = 14.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (enabled) LoginColors.ButtonEnabled else LoginColors.ButtonDisabled)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp)
            .testTag(tag),
    )
}

/** A progress-report content (kind "progress-report", either spelling). */
internal fun progressReportFromJson(content: JSONObject?): ProgressReportUi? {
    // Returns null for null content or any other kind; the match lowercases first and accepts a
    // hyphen or underscore, so "Progress_Report" passes.
    val o = content?.takeIf { it.optString("kind").lowercase() in listOf("progress-report", "progress_report") } ?: return null
    // Null when screenshots is absent or not an array; the index range is then empty, so shots!!
    // is never reached, and blank entries are dropped.
    val shots = o.optJSONArray("screenshots")
    // Missing keys read as blank, so ifBlank turns absent ids, dates and feedback into null, and a
    // missing reviewStatus into "pending"; optBoolean gives false when confirmed is absent.
    return ProgressReportUi(
        reportId = o.optString("reportId").ifBlank { null },
        date = o.optString("date").ifBlank { null },
        summary = o.optString("summary"),
        screenshots = (0 until (shots?.length() ?: 0)).mapNotNull { shots!!.optString(it).ifBlank { null } },
        clientFeedback = o.optString("clientFeedback").ifBlank { null },
        reviewStatus = o.optString("reviewStatus").ifBlank { "pending" },
        confirmed = o.optBoolean("confirmed"),
    )
}

/** A report of the project's progress list, as the card shows it. */
internal fun ProgressReportItem.toUi(): ProgressReportUi = ProgressReportUi(
    reportId = reportId,
    date = date,
    summary = summary.orEmpty(),
    screenshots = screenshots.mapNotNull { (it as? JsonPrimitive)?.content?.takeIf { s -> s.isNotBlank() } },
    clientFeedback = clientFeedback,
    reviewStatus = reviewStatus ?: "pending",
    confirmed = confirmed == true,
)

/** The local id of the tip that a report was confirmed; "pending-" keeps it below the sent rows. */
internal fun progressConfirmLocalId(reportId: String, date: String?): String = "pending-progress-confirm-$reportId-${date.orEmpty()}"

/** The local confirm tip of this report, or a system row with the tip's text. */
internal fun isLocalOrMatchingProgressConfirmTip(m: GroupUiMessage, reportId: String, reportDate: String?, fallbackText: String?): Boolean =
    m.side == "system" && (
        m.id.startsWith("pending-progress-confirm-$reportId-") ||
            m.id == progressConfirmLocalId(reportId, reportDate) ||
            (fallbackText != null && m.text == fallbackText)
        )
