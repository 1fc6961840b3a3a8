/*
 * Collects slot lambdas for the development case card: a back arrow icon and two retry labels, one
 * styled by its surroundings and one with an explicit color and 13 sp size.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.evvofen.lovekaifa.ui.theme.LoginColors

object DevelopmentCaseCardParts {

	/**
	 * Same back icon as the detail screens, tinted with LoginColors.Title.
	 */
	val backIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = "返回",
			tint = LoginColors.Title,
		)
	}

	/**
	 * No color or size is set, so both come from LocalContentColor and LocalTextStyle where the
	 * slot is placed.
	 */
	val retryButtonDefault: @Composable RowScope.() -> Unit = {

			Text("重试")
	}

	val retryButtonSized: @Composable RowScope.() -> Unit = {

			Text(
				"重试",
				color = Color(0xFF2563EB),
				fontSize = 13.sp,
			)
	}
}
