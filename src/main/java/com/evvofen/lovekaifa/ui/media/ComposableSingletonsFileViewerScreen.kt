package com.evvofen.lovekaifa.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 文件预览顶栏的返回图标
private val lambda1349710873: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "返回", tint = Color(0xFF171717)) }
