/*
 * Shows a group's info page over the chat: members, project facts, deliverables, progress reports
 * and the completion confirmation. load fetches the group first, then, if the group has a
 * projectId, the project detail and its progress reports; it runs once per groupId and again on
 * each realtime "group_updated" frame for this group. Project fields are preferred over the
 * group's own copies when both exist. Reviewing a report replaces it in the list in place, and
 * confirming completion calls the repository and then reloads everything.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvofen.lovekaifa.core.RealtimeClient
import com.evvofen.lovekaifa.data.ClientGroup
import com.evvofen.lovekaifa.data.ClientProject
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.data.DeliveryFileItem
import com.evvofen.lovekaifa.ui.components.RoleAvatar
import com.evvofen.lovekaifa.ui.media.MediaViewerHost
import com.evvofen.lovekaifa.ui.media.MediaViewerTarget
import com.evvofen.lovekaifa.ui.theme.LoginColors
import kotlinx.coroutines.launch

/**
 * The group's info page: its members, the project with its progress and deliverables, the
 * progress reports to review, and confirming completion once the developer asks for acceptance.
 */
@Composable
fun GroupChatInfoScreen(
    clientRepository: ClientRepository,
    realtimeClient: RealtimeClient,
    groupId: String,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var group by remember { mutableStateOf<ClientGroup?>(null) }
    var project by remember { mutableStateOf<ClientProject?>(null) }
    val reports = remember { mutableStateListOf<ProgressReportUi>() }
    var loading by remember { mutableStateOf(true) }
    var confirming by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val mediaViewer = remember { mutableStateOf<MediaViewerTarget?>(null) }

    // Only a failed group fetch sets error; project and report failures are silent and keep the
    // previous values, and error is not cleared by a later success.
    suspend fun load() {
        runCatching { clientRepository.groupDetail(groupId) }
            .onSuccess { group = it }
            .onFailure { error = it.message ?: "加载失败" }
        // With no project id the project and reports keep whatever they held before.
        val projectId = group?.projectId ?: return
        runCatching { clientRepository.projectDetail(projectId) }.onSuccess { project = it }
        runCatching { clientRepository.projectProgress(projectId) }.onSuccess { page ->
            reports.clear()
            reports.addAll(page.list.map { it.toUi() })
        }
    }
    // loading is cleared after the first load only, so realtime reloads do not bring back the
    // spinner; collect then suspends for as long as the screen shows this group.
    LaunchedEffect(groupId) {
        load()
        loading = false
        // The page follows the group's updates (e.g. the developer asking for acceptance), as the chat does.
        realtimeClient.events.collect { frame ->
            if (frame.optString("type") == "group_updated" && frame.optJSONObject("payload")?.optString("groupId") == groupId) load()
        }
    }

    val g = group
    val projectId = g?.projectId
    // The project's timestamps win; the group's are used when the project has none or failed to
    // load.
    val completionRequested = (project?.completionRequestedAt ?: g?.completionRequestedAt) != null
    val completionConfirmed = (project?.completionConfirmedAt ?: g?.completionConfirmedAt) != null
    val deliverables = project?.deliverables ?: g?.deliverables

    // The empty pointerInput keeps taps from reaching the chat beneath.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5)).pointerInput(Unit) {}) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().background(LoginColors.Background).padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("group_info_back")) { GroupChatInfoScreenIcons.backIcon() }
                Text("群聊信息", color = LoginColors.Title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp) }
                // Skips the list while loading; MediaViewerHost sits outside this Column and is
                // still composed.
                return@Column
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("group_info_list"),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    // The count prefers memberCount, then the size of the members list, then 0.
                    InfoSection("群成员 (${g?.memberCount ?: g?.members?.size ?: 0})") {
                        g?.members.orEmpty().forEach { m ->
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
                                RoleAvatar(m.avatar, m.role, m.name, size = 32.dp)
                                Spacer(Modifier.width(8.dp))
                                Text(m.name.orEmpty(), color = LoginColors.Title, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                Text(roleLabel(m.role), color = SubMuted, fontSize = 12.sp)
                            }
                        }
                    }
                }
                item {
                    InfoSection("项目") {
                        InfoLine("名称", project?.name ?: g?.name.orEmpty())
                        InfoLine("状态", statusLabel(project?.status ?: g?.status))
                        (project?.progress ?: g?.progress)?.let { InfoLine("进度", "${it.toInt()}%") }
                        (project?.durationDays ?: g?.durationDays)?.let { InfoLine("工期", "$it 天") }
                    }
                }
                item {
                    InfoSection("交付物") {
                        val files = deliverables?.files.orEmpty()
                        // The empty text shows only when there are no files and no link, even if a
                        // note exists.
                        if (files.isEmpty() && deliverables?.cloudLink.isNullOrBlank()) Text("暂无交付物", color = SubMuted, fontSize = 13.sp)
                        files.forEach { DeliveryFileRow(it) }
                        deliverables?.cloudLink?.takeIf { it.isNotBlank() }?.let { InfoLine("网盘", it) }
                        deliverables?.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = LoginColors.Subtitle, fontSize = 13.sp) }
                    }
                }
                if (reports.isNotEmpty()) {
                    item { Text("进度汇报", color = LoginColors.Title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                    // Reports without a reportId are keyed by position.
                    itemsIndexed(reports, key = { i, r -> r.reportId ?: "report-$i" }) { i, r ->
                        ProgressReportCard(
                            report = r,
                            fallbackAuthor = "开发者",
                            authorAvatarUrl = null,
                            timestampMs = null,
                            projectId = projectId,
                            clientRepository = clientRepository,
                            onOpenMedia = remember { MediaViewerOpener(mediaViewer) },
                            onReviewed = { updated -> reports[i] = updated },
                            onReadSync = {},
                        )
                    }
                }
                item {
                    when {
                        completionConfirmed -> Text("项目已验收", color = SubMuted, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().padding(8.dp))
                        // The button appears only when acceptance was requested, not yet
                        // confirmed, and a project id is known.
                        completionRequested && projectId != null -> Text(
                            if (confirming) "提交中…" else "确认完成验收",
                            color = LoginColors.ButtonTextOnDark,
                            fontSize = 15.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(LoginColors.ButtonEnabled)
                                .clickable(enabled = !confirming) {
                                    // clickable is disabled while confirming, which blocks a
                                    // second submit; on success confirming is cleared only after
                                    // load() has finished.
                                    confirming = true
                                    error = null
                                    scope.launch {
                                        runCatching { clientRepository.confirmProjectCompletion(projectId) }
                                            .onSuccess { load() }
                                            .onFailure { error = it.message ?: "确认失败" }
                                        confirming = false
                                    }
                                }
                                .padding(vertical = 12.dp)
                                .testTag("confirm_completion"),
                        )
                        else -> Unit
                    }
                }
                // Any error is shown as the last item of the list.
                error?.let { e -> item { Text(e, color = LoginColors.Error, fontSize = 12.sp) } }
            }
        }
        // Drawn over the page; closing sets the target back to null.
        MediaViewerHost(mediaViewer.value, onClose = { mediaViewer.value = null })
    }
}

@Composable
private fun InfoSection(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = LoginColors.Title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // A fixed 56dp label column keeps all values starting at the same x.
        Text(label, color = SubMuted, fontSize = 13.sp, modifier = Modifier.width(56.dp))
        Text(value, color = LoginColors.Title, fontSize = 13.sp)
    }
}

@Composable
private fun DeliveryFileRow(file: DeliveryFileItem) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(file.name ?: file.url.orEmpty(), color = LoginColors.Title, fontSize = 13.sp, modifier = Modifier.weight(1f))
        file.size?.takeIf { it > 0 }?.let { Text(formatFileSize(it), color = SubMuted, fontSize = 12.sp) }
    }
}

private fun formatFileSize(bytes: Long): String = when {
    // 1536 bytes gives "1.5 KB" and 1048576 gives "1.0 MB"; String.format uses the default locale,
    // so the decimal separator can be a comma.
    bytes >= 1024L * 1024 -> String.format("%.1f MB", bytes / 1024.0 / 1024.0)
    bytes >= 1024L -> String.format("%.1f KB", bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * Roles are matched case-insensitively; an unknown role is shown as it is, and null as empty.
 */
private fun roleLabel(role: String?): String = when (role?.lowercase()) {
    "client" -> "客户"
    "developer" -> "开发者"
    "cs" -> "客服"
    else -> role.orEmpty()
}

/**
 * Unlike roleLabel, the status is matched case-sensitively; other values are shown as they are.
 */
private fun statusLabel(status: String?): String = when (status) {
    "in-progress" -> "进行中"
    "completed" -> "已完成"
    else -> status.orEmpty()
}
