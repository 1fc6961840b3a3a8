package com.evvofen.lovekaifa.ui.client

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.evvofen.lovekaifa.ui.theme.LoginColors

object DevCaseDetailScreenIcons {

	/**
	 * Back arrow tinted with LoginColors.Title; AutoMirrored flips it in right-to-left layouts.
	 */
	val backIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = "返回",
			tint = LoginColors.Title,
		)
	}
}
