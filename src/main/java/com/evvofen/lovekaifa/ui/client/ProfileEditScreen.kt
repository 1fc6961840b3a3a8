/*
 * Builds a profile editor whose state lives in remembered MutableState holders. A picker result
 * and the save button each launch a coroutine on the screen's scope, and both coroutines receive
 * those same holders. The helpers then set the flags and messages that the layout reads.
 * applyProfile writes a returned profile back into the holders and only then notifies the caller.
 * While saving or uploading is true, the avatar tap and the save button are disabled.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvofen.lovekaifa.data.ClientProfile
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.ui.components.RoleAvatar
import com.evvofen.lovekaifa.ui.theme.LoginColors
import kotlinx.coroutines.launch

/**
 * Edits the nickname and the avatar. A picked image is uploaded and saved at once; the name is
 * saved with "保存". Either success hands the new profile to onProfileUpdated and goes back.
 */
@Composable
fun ProfileEditScreen(
    clientRepository: ClientRepository,
    initial: ClientProfile?,
    onBack: () -> Unit,
    onProfileUpdated: ((ClientProfile) -> Unit)?,
) {
    // Starts as initial, which may be null. In this file only applyProfile replaces it.
    val profile = remember { mutableStateOf(initial) }
    // Falls back to an empty string when initial or its name is null, so the text field always
    // gets a non-null value.
    val name = remember { mutableStateOf(initial?.name.orEmpty()) }
    val avatarUrl = remember { mutableStateOf(initial?.avatar) }
    val saving = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // error and hint share one message slot under the field, and error wins when both are set.
    val error = remember { mutableStateOf<String?>(null) }
    val hint = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // GetContent hands back null when the user cancels the picker, so nothing is launched in that
    // case.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The job runs in rememberCoroutineScope, so it is cancelled when this screen leaves
            // composition.
            scope.launch {
                uploadAvatar(clientRepository, onBack, uploading, error, hint, context, uri, onProfileUpdated, profile, name, avatarUrl)
            }
        }
    }
    // This is recomputed on each recomposition. While either flag is true, both triggers are
    // disabled, so a second upload or save cannot start alongside a running one.
    val busy = saving.value || uploading.value
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier.fillMaxSize().background(LoginColors.Background).statusBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MeTopBar("编辑资料", onBack)
        Spacer(Modifier.height(16.dp))
        // Tapping the avatar opens the picker filtered to any image MIME type, unless busy.
        RoleAvatar(
            avatarUrl = avatarUrl.value,
            role = "client",
            nickname = name.value,
            size = 88.dp,
            modifier = Modifier.testTag("profile_avatar").clickable(enabled = !busy) { pickAvatar.launch("image/*") },
        )
        Spacer(Modifier.height(8.dp))
        // This label is the only visible sign of an upload in progress. The save button text
        // changes only for saving.
        Text(if (uploading.value) "头像上传中..." else "点击更换头像", color = LoginColors.Subtitle, fontSize = 12.sp)
        Spacer(Modifier.height(24.dp))
        Column(modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth()) {
            Text("昵称", color = LoginColors.Label, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            BasicTextField(
                value = name.value,
                onValueChange = { name.value = it },
                singleLine = true,
                textStyle = TextStyle(color = LoginColors.Title, fontSize = 15.sp),
                modifier = Modifier
                    .testTag("profile_name")
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(LoginColors.FieldBg)
                    .padding(horizontal = 14.dp, vertical = 14.dp),
            )
            (error.value ?: hint.value)?.let {
                // For example, with error null and hint "请输入昵称", the hint appears in Subtitle
                // colour. Once error is non-null, it replaces the hint and turns Error colour.
                Spacer(Modifier.height(8.dp))
                Text(it, color = if (error.value != null) LoginColors.Error else LoginColors.Subtitle, fontSize = 12.sp)
            }
            Spacer(Modifier.height(24.dp))
            Text(
                if (saving.value) "保存中..." else "保存",
                color = LoginColors.ButtonTextOnDark,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(CircleShape)
                    .background(if (busy) LoginColors.ButtonDisabled else LoginColors.ButtonEnabled)
                    .clickable(enabled = !busy) {
                        // Trimming means a name such as " 小明 " is saved as "小明", and a name of
                        // only spaces counts as empty.
                        val next = name.value.trim()
                        if (next.isEmpty()) {
                            // A blank name only sets the hint and launches nothing. Because error
                            // is left as it is, an earlier error keeps showing instead of this
                            // hint.
                            hint.value = "请输入昵称"
                        } else {
                            scope.launch {
                                // The trimmed value is passed rather than name.value, so
                                // surrounding spaces never reach saveProfile.
                                saveProfile(clientRepository, next, onBack, saving, error, hint, onProfileUpdated, profile, name, avatarUrl)
                            }
                        }
                    }
                    .padding(vertical = 14.dp),
            )
        }
    }
}

/** Puts a saved profile into the editor's state and hands it on. */
internal fun applyProfile(
    onProfileUpdated: ((ClientProfile) -> Unit)?,
    profile: MutableState<ClientProfile?>,
    name: MutableState<String>,
    avatarUrl: MutableState<String?>,
    updated: ClientProfile,
) {
    // The editor state is updated before the callback runs, so the caller sees a screen already
    // showing the new profile.
    profile.value = updated
    // A null name in the returned profile clears the field to an empty string.
    name.value = updated.name.orEmpty()
    avatarUrl.value = updated.avatar
    // The callback is optional, and when it is null the state is still updated.
    onProfileUpdated?.invoke(updated)
}
