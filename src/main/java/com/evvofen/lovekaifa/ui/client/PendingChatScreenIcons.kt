/*
 * Holds a back-arrow icon as a composable lambda. Any screen can pass it where a composable slot
 * is expected, and the arrow keeps the login title colour.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.evvofen.lovekaifa.ui.theme.LoginColors

object PendingChatScreenIcons {

	/**
	 * Back arrow tinted LoginColors.Title; AutoMirrored flips it for right-to-left layouts.
	 */
	val backIcon: @Composable () -> Unit = {
		Icon(
			Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = "返回",
			tint = LoginColors.Title,
		)
	}
}
