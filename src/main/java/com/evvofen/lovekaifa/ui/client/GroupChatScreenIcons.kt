/*
 * Supplies the group chat screen's icons, a back arrow and an overflow menu icon, both tinted from
 * LoginColors.Title.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.evvofen.lovekaifa.ui.theme.LoginColors

object GroupChatScreenIcons {

	val backIcon: @Composable () -> Unit = {
		Icon(
			Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = "返回",
			tint = LoginColors.Title,
		)
	}

	/**
	 * The 0.75 alpha copy of the title color draws this icon lighter than the back arrow.
	 */
	val moreIcon: @Composable () -> Unit = {
		Icon(
			Icons.Default.MoreVert,
			contentDescription = "更多",
			tint = LoginColors.Title.copy(alpha = 0.75f),
		)
	}
}
