package com.evvofen.lovekaifa.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 视频预览的关闭图标
private val lambda1102428858: @Composable (() -> Unit) = { Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White) }
