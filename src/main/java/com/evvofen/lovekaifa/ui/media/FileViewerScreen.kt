package com.evvofen.lovekaifa.ui.media

import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvofen.lovekaifa.ui.theme.LoginColors

// 文件预览顶栏的返回图标
private val fileViewerBackIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "返回", tint = Color(0xFF171717)) }

/** 文件预览：显示文件名与大小，交给系统中能打开该类型的应用。 */
@Composable
fun FileViewerScreen(
    fileUrl: String,
    fileName: String,
    mimeType: String?,
    sizeBytes: Long?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    var openError by remember(fileUrl) { mutableStateOf<String?>(null) }
    Column(modifier = modifier.background(Color.White).statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = fileViewerBackIcon)
            Text("文件预览", color = Color(0xFF171717), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.AutoMirrored.Outlined.InsertDriveFile,
                contentDescription = null,
                tint = Color(0xFFA3A3A3),
                modifier = Modifier.size(56.dp),
            )
            Spacer(Modifier.height(12.dp))
            Text(fileName, color = Color(0xFF171717), fontSize = 15.sp, textAlign = TextAlign.Center)
            sizeBytes?.takeIf { it >= 0 }?.let {
                Text(Formatter.formatShortFileSize(context, it), color = Color(0xFF737373), fontSize = 13.sp)
            }
            Spacer(Modifier.height(20.dp))
            Button(onClick = {
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(fileUrl), mimeType?.takeIf { it.isNotBlank() } ?: "*/*")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                openError = runCatching { context.startActivity(intent) }
                    .exceptionOrNull()?.let { "没有可以打开此文件的应用" }
            }) { Text("用其他应用打开", color = LocalContentColor.current) }
            openError?.let { Text(it, color = LoginColors.Error, fontSize = 13.sp) }
        }
    }
}
