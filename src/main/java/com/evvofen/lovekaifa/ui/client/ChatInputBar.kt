/*
 * Lets the user type and send text, hold to record a voice message, or open an attach panel whose
 * items start the content picker or the camera, or are passed back to the caller. Picked, captured
 * and recorded media are read into memory on the IO dispatcher and handed to onMedia with their
 * local uri or path. A file that fails to read sets the shared error state instead. Camera and
 * microphone actions wait for a runtime permission result, and the pending action is kept in state
 * until that result arrives. uploadChatMedia sends prepared bytes through the repository and keeps
 * mediaUploading raised meanwhile; ChatFileBubble draws a file message with its upload overlay.
 */
package com.evvofen.lovekaifa.ui.client

import android.Manifest
import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.evvofen.lovekaifa.data.ClientRepository
import com.evvofen.lovekaifa.ui.components.ChatAttachIds
import com.evvofen.lovekaifa.ui.components.ChatAttachItem
import com.evvofen.lovekaifa.ui.components.ChatAttachPanel
import com.evvofen.lovekaifa.ui.theme.LoginColors
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The chats' input: the attach toggle, the voice toggle, the text field and the send button (or,
 * in voice mode, hold to talk), with the attach panel below. A picked, photographed or filmed
 * attachment and a recorded voice (with its length) go to onMedia with their local uri; the panel's
 * other items go to onAttachItem.
 */
@Composable
internal fun ChatInputBar(
    input: String,
    onInputChange: (String) -> Unit,
    focusRequester: FocusRequester,
    onSend: () -> Unit,
    attachOpen: MutableState<Boolean>,
    mediaUploading: MutableState<Boolean>,
    error: MutableState<String?>,
    onMedia: (PreparedChatMedia, String, Int?) -> Unit,
    onAttachItem: (ChatAttachItem) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var voiceMode by remember { mutableStateOf(false) }
    // Reads the whole file off the main thread, then reports back on the composition's scope. A
    // thrown exception and a null from readChatMedia both end in the same read-failure error. The
    // uri's string serves as the local reference, and the duration is null because only voice
    // carries one.
    fun sendPicked(uri: Uri, kind: String) {
        scope.launch {
            val media = withContext(Dispatchers.IO) { runCatching { readChatMedia(context, uri, kind) }.getOrNull() }
            if (media == null) error.value = "读取文件失败" else onMedia(media, uri.toString(), null)
        }
    }
    // Wraps the recording's bytes with its own mime and file name under the kind "voice". The
    // file's absolute path stands as the local reference, and the recorded length in seconds goes
    // along with it.
    fun sendVoice(voice: VoiceRecordResult) {
        scope.launch {
            val bytes = withContext(Dispatchers.IO) { runCatching { voice.file.readBytes() }.getOrNull() }
            if (bytes == null) error.value = "读取文件失败"
            else onMedia(PreparedChatMedia(bytes, voice.mime, voice.fileName, "voice"), voice.file.absolutePath, voice.durationSec)
        }
    }
    // The launcher's result gives only a uri, so the attach item id is stored here before
    // picker.launch. The callback then reports the kind that was asked for.
    val pickKind = remember { mutableStateOf("image") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) sendPicked(uri, pickKind.value)
    }
    // The camera writes into a file of the cache that the FileProvider hands to it.
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // TakePicture and CaptureVideo return only a success flag, so the target uri comes from
    // cameraUri, set by cameraFile before the launch. Because cameraUri is saveable, it is
    // restored if the activity is recreated while the camera app is in front. A cancelled capture
    // (ok false) sends nothing.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        cameraUri.value?.takeIf { ok }?.let { sendPicked(it, ChatAttachIds.Image) }
    }
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        cameraUri.value?.takeIf { ok }?.let { sendPicked(it, ChatAttachIds.Video) }
    }
    // Creates the cache subdirectory if it is missing and names each file by the current time in
    // milliseconds, so each capture gets its own file. It returns a FileProvider content uri under
    // the "<package>.fileprovider" authority and records that uri in cameraUri as a side effect.
    fun cameraFile(ext: String): Uri {
        val file = File(File(context.cacheDir, "chat_camera").apply { mkdirs() }, "camera_${System.currentTimeMillis()}.$ext")
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file).also { cameraUri.value = it }
    }
    // The microphone and the camera are asked for before their first use; the action runs once granted.
    val afterGrant = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Runs the stored action only when the permission is granted; a denial sets the permission
    // error. The action is cleared in both cases, so a later result cannot rerun a stale action.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) afterGrant.value?.invoke() else error.value = "未获得权限"
        afterGrant.value = null
    }
    // Always launches the request, even when the permission is already held; in that case the
    // result simply comes back as granted. Only one action can wait at a time, so a second call
    // made before the result replaces the first.
    fun withPermission(name: String, action: () -> Unit) {
        afterGrant.value = action
        permission.launch(name)
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(LoginColors.Background).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Flips the shared flag that ChatAttachPanel below the row reads for its visibility.
        IconButton(onClick = { attachOpen.value = !attachOpen.value }, modifier = Modifier.testTag("chat_attach")) {
            Icon(Icons.Outlined.AddCircleOutline, contentDescription = null, tint = LoginColors.Title)
        }
        // Leaving voice mode needs no permission. Entering it asks for RECORD_AUDIO first, and
        // voiceMode turns true only inside the granted callback.
        VoiceModeToggle(
            keyboardMode = voiceMode,
            enabled = true,
            onToggle = { if (voiceMode) voiceMode = false else withPermission(Manifest.permission.RECORD_AUDIO) { voiceMode = true } },
            modifier = Modifier.testTag("chat_voice_toggle"),
        )
        Spacer(Modifier.width(8.dp))
        // Voice mode replaces the text field and the send button. The typed text survives, because
        // the caller owns input. Recording is disabled while an upload is running.
        if (voiceMode) {
            HoldToTalkButton(
                enabled = !mediaUploading.value,
                onRecorded = ::sendVoice,
                onError = { error.value = it },
                modifier = Modifier.weight(1f).testTag("chat_hold_to_talk"),
            )
        } else {
            BasicTextField(
                value = input,
                onValueChange = onInputChange,
                textStyle = TextStyle(color = LoginColors.Title, fontSize = 15.sp),
                cursorBrush = SolidColor(LoginColors.Title),
                maxLines = 4,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(LoginColors.FieldBg)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .focusRequester(focusRequester)
                    .testTag("chat_input"),
            )
            Spacer(Modifier.width(8.dp))
            // A blank or whitespace-only input greys the button and disables the click. onSend
            // takes no argument, so the caller reads the text from its own state.
            val canSend = input.isNotBlank()
            Text(
                "发送",
                color = if (canSend) LoginColors.ButtonTextOnDark else LoginColors.ButtonTextDisabled,
                fontSize = 15.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (canSend) LoginColors.ButtonEnabled else LoginColors.ButtonDisabled)
                    .clickable(enabled = canSend, onClick = onSend)
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .testTag("chat_send"),
            )
        }
    }
    ChatAttachPanel(visible = attachOpen.value, onItemClick = { item ->
        val mime = when (item.id) {
            ChatAttachIds.Image -> "image/*"
            ChatAttachIds.Video -> "video/*"
            ChatAttachIds.File -> "*/*"
            else -> null
        }
        val camera = item.id == ChatAttachIds.CameraPhoto || item.id == ChatAttachIds.CameraVideo
        if (mime != null || camera) attachOpen.value = false
        if (mime != null) {
            pickKind.value = item.id
            picker.launch(mime)
        } else if (camera) {
            withPermission(Manifest.permission.CAMERA) {
                // The capture file is created inside the granted action, so no uri is made when
                // permission is refused. A photo gets a .jpg file and a video gets a .mp4 file.
                if (item.id == ChatAttachIds.CameraPhoto) takePicture.launch(cameraFile("jpg")) else captureVideo.launch(cameraFile("mp4"))
            }
        } else {
            onAttachItem(item)
        }
    })
}

/** A picked file's bytes, type and name. */
internal fun readChatMedia(context: Context, uri: Uri, kind: String): PreparedChatMedia? {
    val resolver = context.contentResolver
    // A provider that returns no stream yields null. Exceptions propagate to the caller, which
    // wraps this call in runCatching. The whole file is held in memory.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // Keeps only the text after the last '/'. For example, a segment "primary:Download/report.pdf"
    // gives "report.pdf". An absent or blank segment falls back to the kind.
    val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: kind
    // The resolver's type is tried first, then the lowercased extension. A name with no dot gives
    // an empty extension, so the lookup fails and the result is the octet-stream type.
    val mime = resolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
    return PreparedChatMedia(bytes, mime, name, kind)
}

/** Uploads a picked attachment with its progress, then hands on its URL; mediaUploading is set meanwhile. */
internal fun CoroutineScope.uploadChatMedia(
    clientRepository: ClientRepository,
    media: PreparedChatMedia,
    mediaUploading: MutableState<Boolean>,
    onProgress: (Float) -> Unit,
    onUploaded: (String) -> Unit,
    onFailed: (String) -> Unit,
) {
    // Set synchronously before launch, so the flag is already up when this call returns.
    mediaUploading.value = true
    launch {
        try {
            // Each progress value is launched as a child of this upload coroutine, so onProgress
            // runs in the coroutine's context rather than wherever the repository reports from.
            onUploaded(clientRepository.uploadFile(media.bytes, media.fileName, media.mime) { p -> launch { onProgress(p) } }.url)
        } catch (e: Exception) {
            onFailed(e.message ?: "上传失败")
        } finally {
            // Cleared after both success and failure, which re-enables hold-to-talk.
            mediaUploading.value = false
        }
    }
}

/** A file message: its name and size; a tap opens it, the overlay shows its upload. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatFileBubble(msg: UiChatMessage, onOpen: () -> Unit, onLongClick: () -> Unit, onResend: () -> Unit) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .widthIn(max = 240.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .combinedClickable(onClick = onOpen, onLongClick = onLongClick)
            .testTag("chat_file"),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f, fill = false)) {
                // Without a caption the generic file label is shown. Long names stop at two lines
                // with an ellipsis.
                Text(msg.mediaCaption ?: "文件", color = LoginColors.Title, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The size line appears only when the size is known and is formatted with the
                // platform's short file-size units.
                msg.mediaSize?.let { Text(Formatter.formatShortFileSize(context, it), color = SubMuted, fontSize = 12.sp) }
            }
            Spacer(Modifier.width(10.dp))
            Icon(Icons.AutoMirrored.Outlined.InsertDriveFile, contentDescription = null, tint = SubMuted, modifier = Modifier.size(36.dp))
        }
        // Drawn over the row inside the same Box; its retry calls onResend.
        OutboundMediaOverlay(msg.sendStatus, msg.uploadProgress, onRetry = onResend)
    }
}
