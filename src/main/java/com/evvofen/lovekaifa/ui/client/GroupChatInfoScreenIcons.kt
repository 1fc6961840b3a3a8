/*
 * Provides the group chat info screen's back arrow as a single lambda, tinted with
 * LoginColors.Title and auto-mirrored for right-to-left layouts.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.evvofen.lovekaifa.ui.theme.LoginColors

object GroupChatInfoScreenIcons {

	val backIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = "返回",
			tint = LoginColors.Title,
		)
	}
}
