/*
 * Shows the client's own tab: a profile fetched from ClientRepository, with a retry when the fetch
 * fails, above a list of entry rows. A single counter, reloads, drives every fetch. The
 * LaunchedEffect keyed on it runs at first composition and again each time a retry button or a
 * finished real-name verification bumps it. Flags set by the rows swap the whole page for the
 * profile editor or the settings screen, and the real-name dialog is drawn over whichever page is
 * showing. Edits made in the editor are written straight into the held profile, with no new fetch.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvofen.lovekaifa.data.AuthException
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.ui.components.RoleAvatar
import com.evvofen.lovekaifa.ui.theme.LoginColors

/**
 * The "我的" tab: the profile (name, avatar, phone, real-name state) and the entries to the
 * profile editor, real-name verification, the orders and the settings. The editor and the
 * settings open in place of the tab's page.
 */
@Composable
fun MeScreen(
    clientRepository: ClientRepository,
    authRepository: AuthRepository,
    onOpenOrders: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // Stays null until the first fetch succeeds. A later failed fetch leaves it as it was, so the
    // old card keeps showing.
    var profile by remember { mutableStateOf<ClientProfile?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped only to re-run the fetch effect; its value means nothing beyond changing, e.g. 0
    // becomes 1 after one retry.
    var reloads by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    var realNameOpen by remember { mutableStateOf(false) }

    // Clearing error first matters because the page's when ranks the error branch above the
    // spinner. A stale message would otherwise hide the loading indicator during a retry.
    LaunchedEffect(reloads) {
        loading = true
        error = null
        // An AuthException's message is used first, then any other throwable's message, then a
        // fixed fallback text.
        runCatching { clientRepository.profile() }
            .onSuccess { profile = it }
            .onFailure { error = (it as? AuthException)?.message ?: it.message ?: "加载失败" }
        // Set after both outcomes, so the spinner does not stay up after a failure.
        loading = false
    }

    when {
        // Editing is checked before settings, so the editor wins if both flags are set. The
        // editor's onProfileUpdated replaces the held profile directly.
        editing -> ProfileEditScreen(clientRepository, profile, onBack = { editing = false }, onProfileUpdated = { profile = it })
        settingsOpen -> SettingsScreen(authRepository, onBack = { settingsOpen = false }, onLogout = onLoggedOut)
        else -> Column(
            modifier = Modifier
                .fillMaxSize()
                .background(LoginColors.Background)
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = LocalFloatingNavContentPadding.current),
        ) {
            Spacer(Modifier.height(16.dp))
            Text("我的", color = LoginColors.Title, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))
            val current = profile
            val failure = error
            // Only one of the card, the error block or the spinner is drawn, in that priority, so
            // a held profile hides both a new error and a running reload. A null profile with no
            // error and no loading draws nothing here.
            when {
                current != null -> ProfileCard(current, onClick = { editing = true })
                failure != null -> Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(failure, color = LoginColors.Error, fontSize = 13.sp)
                    // Incrementing reloads re-runs the LaunchedEffect above.
                    TextButton(onClick = { reloads++ }, content = MeScreenParts.retryButton)
                }
                loading -> Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = LoginColors.Subtitle)
                }
            }
            // A failed reload keeps the profile already shown and offers a retry under it.
            if (current != null && failure != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(failure, color = LoginColors.Error, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { reloads++ }, content = MeScreenParts.retryButtonFallback)
                }
            }
            Spacer(Modifier.height(20.dp))
            Column(modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(LoginColors.FieldBg)) {
                // Disabled until a profile is held, since the editor is fed the current profile.
                EntryRow(Icons.Filled.Edit, "编辑资料", null, enabled = current != null) { editing = true }
                // Only an explicit true counts. For example, realNameVerified = null shows 未认证 and
                // keeps the row tappable.
                val verified = current?.realNameVerified == true
                EntryRow(Icons.Filled.VerifiedUser, "实名认证", if (verified) "已认证" else "未认证", enabled = current != null && !verified) {
                    realNameOpen = true
                }
                // Orders and settings stay enabled even while no profile has loaded.
                EntryRow(Icons.AutoMirrored.Filled.ReceiptLong, "我的订单", null, onClick = onOpenOrders)
                EntryRow(Icons.Filled.Settings, "设置", null) { settingsOpen = true }
            }
        }
    }

    // This sits outside the when, so the dialog overlays the main page, the editor or the
    // settings. A verification bumps reloads, and the refetched profile then shows 已认证 and
    // disables the entry.
    if (realNameOpen) {
        RealNameDialog(clientRepository, onDismiss = { realNameOpen = false }, onVerified = { reloads++ })
    }
}

/**
 * The profile summary shows the avatar, then the name (a null or blank name shows 未设置昵称), then the
 * phone only when it is non-blank. A pill below is green for a verified user and grey otherwise.
 * Tapping anywhere on the card calls onClick.
 */
@Composable
private fun ProfileCard(profile: ClientProfile, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(LoginColors.FieldBg)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoleAvatar(avatarUrl = profile.avatar, role = "client", nickname = profile.name, size = 64.dp)
        Spacer(Modifier.width(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(profile.name?.takeIf { it.isNotBlank() } ?: "未设置昵称", color = LoginColors.Title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            profile.phone?.takeIf { it.isNotBlank() }?.let { Text(it, color = LoginColors.Subtitle, fontSize = 13.sp) }
            val verified = profile.realNameVerified == true
            Text(
                if (verified) "已实名" else "未实名",
                color = if (verified) Color(0xFF10B981) else LoginColors.Subtitle,
                fontSize = 11.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (verified) Color(0xFFD1FAE5) else Color(0xFFE5E5E5))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

/**
 * One menu line: the icon, a label taking the remaining width, optional trailing text, then a
 * chevron. With enabled false the row is drawn the same but ignores taps.
 */
@Composable
private fun EntryRow(icon: ImageVector, label: String, trailing: String?, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = LoginColors.Label, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, color = LoginColors.Title, fontSize = 15.sp, modifier = Modifier.weight(1f))
        trailing?.let { Text(it, color = LoginColors.Subtitle, fontSize = 13.sp) }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Chevron, modifier = Modifier.size(22.dp))
    }
}
