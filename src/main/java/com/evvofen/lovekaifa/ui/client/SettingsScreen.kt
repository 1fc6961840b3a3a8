/*
 * Shows the settings screen as one composable that switches between three panes kept in local
 * state: the main list, a guide for letting calls ring in the background or on the lock screen,
 * and the privacy and terms list. Every back press, from the system or from the top bar's arrow,
 * goes through one handler that returns to the main pane before leaving the screen. Legal
 * documents open in a sheet chosen by a string type. Account deletion runs behind a confirm dialog
 * whose open, error and busy states are handed as MutableState holders to deleteAccountAction, so
 * that function can update them.
 */
package com.evvofen.lovekaifa.ui.client

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evvofen.lovekaifa.data.AuthRepository
import com.evvofen.lovekaifa.ui.components.LegalDocumentSheet
import com.evvofen.lovekaifa.ui.theme.LoginColors
import kotlinx.coroutines.launch

/** The trailing arrow of a settings row. */
internal val Chevron = Color(0xFFC4C4C4)

/**
 * Settings: the call-background guide, the privacy and terms documents, account deletion and
 * logout. Back leaves a sub-pane first, then the screen.
 */
@Composable
fun SettingsScreen(
    authRepository: AuthRepository,
    onBack: () -> Unit,
    onLogout: () -> Unit,
) {
    var pane by remember { mutableStateOf(SettingsPane.Main) }
    var legalDocument by remember { mutableStateOf<String?>(null) }
    // Kept as MutableState holders rather than delegated vars because deleteAccountAction receives
    // the holders themselves and writes to them from its coroutine.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf("") }
    val deletingAccount = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // From a sub-pane this returns to Main, and onBack is called only from Main, so leaving from a
    // sub-pane takes two presses.
    val back = { if (pane == SettingsPane.Main) onBack() else pane = SettingsPane.Main }
    // Always enabled, so while this screen is composed system back never skips the pane logic.
    BackHandler(onBack = back)

    Column(modifier = Modifier.fillMaxSize().background(LoginColors.Background).statusBarsPadding()) {
        MeTopBar(
            title = when (pane) {
                SettingsPane.Main -> "设置"
                SettingsPane.CallBackground -> "来电提醒"
                SettingsPane.Privacy -> "隐私与协议"
            },
            onBack = back,
        )
        when (pane) {
            SettingsPane.Main -> {
                SettingsRow("来电提醒（后台与锁屏）", SettingsScreenIcons.chevronCallBackground) { pane = SettingsPane.CallBackground }
                SettingsRow("隐私与协议", SettingsScreenIcons.chevronPrivacy) { pane = SettingsPane.Privacy }
                // Clears the previous attempt's error before opening the dialog so an old message
                // is not shown again.
                SettingsRow("注销账号", SettingsScreenIcons.chevronDeleteAccount) {
                    deleteError.value = ""
                    showDeleteConfirm.value = true
                }
                Spacer(Modifier.height(32.dp))
                // Logout calls onLogout directly, with no confirmation step, unlike account
                // deletion.
                Text(
                    "退出登录",
                    color = LoginColors.Error,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .padding(horizontal = 20.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(LoginColors.FieldBg)
                        .clickable(onClick = onLogout)
                        .padding(vertical = 14.dp),
                    textAlign = TextAlign.Center,
                )
            }
            SettingsPane.CallBackground -> CallBackgroundGuide()
            SettingsPane.Privacy -> {
                SettingsRow("隐私政策", SettingsScreenIcons.chevronPrivacyPolicy) { legalDocument = "privacy" }
                SettingsRow("用户协议", SettingsScreenIcons.chevronTerms) { legalDocument = "terms" }
            }
        }
    }

    // Drawn after the Column so the sheet appears above it; its dismiss callback sets
    // legalDocument back to null, which removes it. The type is "privacy" or "terms", from the
    // rows above.
    legalDocument?.let { type -> LegalDocumentSheet(type, authRepository) { legalDocument = null } }

    // While deletingAccount is true, dismiss requests are ignored and both buttons are disabled,
    // so the dialog can neither be closed nor submit a second time during a deletion.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { if (!deletingAccount.value) showDeleteConfirm.value = false },
            title = { Text("注销账号", color = LoginColors.Title) },
            text = {
                Column {
                    Text("注销后账号将无法登录，相关数据不可恢复。确定要注销吗？", color = LoginColors.Label)
                    if (deleteError.value.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(deleteError.value, color = LoginColors.Error, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !deletingAccount.value,
                    onClick = {
                        deletingAccount.value = true
                        deleteError.value = ""
                        scope.launch {
                            // The busy flag and cleared error are set before launching, so the
                            // button disables at once; nothing in this file sets deletingAccount
                            // back to false, which leaves that to deleteAccountAction.
                            deleteAccountAction(authRepository, context, onLogout, showDeleteConfirm, deleteError, deletingAccount)
                        }
                    },
                ) { Text(if (deletingAccount.value) "注销中..." else "确认注销", color = LoginColors.Error) }
            },
            dismissButton = {
                TextButton(enabled = !deletingAccount.value, onClick = { showDeleteConfirm.value = false }) {
                    Text("取消", color = LoginColors.Subtitle)
                }
            },
        )
    }
}

/** What lets a call ring while the app is in the background or the screen is locked; re-checked on resume. */
@Composable
private fun CallBackgroundGuide() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once on first composition; the observer below refreshes it on each ON_RESUME, so coming
    // back from the system notification page updates the label.
    var notificationsOn by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    // Keyed on lifecycleOwner, so a new owner restarts the effect; the observer is added here, and
    // the effect's disposal is built by CallBackgroundGuideOnDispose from the same owner and
    // observer.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) notificationsOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        CallBackgroundGuideOnDispose(lifecycleOwner, obs)
    }
    Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text("为了在后台或锁屏时也能收到来电，请开启以下设置：", color = LoginColors.Subtitle, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        GuideStep("通知", if (notificationsOn) "已开启" else "未开启，点击前往开启") {
            // FLAG_ACTIVITY_NEW_TASK allows starting from a Context that is not an Activity;
            // EXTRA_APP_PACKAGE selects this app's notification page.
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // Unlike the notification step, its detail text is fixed because nothing here checks these
        // settings; it opens the app's details page through a package URI.
        GuideStep("后台运行与锁屏显示", "在系统设置中允许本应用后台运行、自启动和锁屏显示") {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

/**
 * One tappable card with a title above a muted detail line; the whole padded area takes the click.
 */
@Composable
private fun GuideStep(title: String, detail: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .padding(vertical = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LoginColors.FieldBg)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text(title, color = LoginColors.Title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text(detail, color = LoginColors.Subtitle, fontSize = 13.sp)
    }
}

/**
 * The label takes the remaining width through weight(1f), which pushes the chevron slot to the
 * right edge; each row passes its own chevron composable.
 */
@Composable
private fun SettingsRow(label: String, chevron: @Composable () -> Unit, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = LoginColors.Title, fontSize = 15.sp, modifier = Modifier.weight(1f))
        chevron()
    }
}

/** A back arrow and a title; shared by the Me tab's pages. */
@Composable
internal fun MeTopBar(title: String, onBack: () -> Unit) {
    // Fixed 52dp height with centred content; the arrow's content description labels the button
    // for accessibility.
    Row(modifier = Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = LoginColors.Title)
        }
        Spacer(Modifier.width(4.dp))
        Text(title, color = LoginColors.Title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
