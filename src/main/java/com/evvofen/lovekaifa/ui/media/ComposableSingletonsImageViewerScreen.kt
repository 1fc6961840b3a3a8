package com.evvofen.lovekaifa.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 图片预览的关闭图标
private val lambda515850481: @Composable (() -> Unit) = { Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White) }
