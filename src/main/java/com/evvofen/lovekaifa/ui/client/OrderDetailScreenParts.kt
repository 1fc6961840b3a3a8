/*
 * Holds the order detail screen's back and refresh icons and the refund explanation text.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object OrderDetailScreenParts {

	/**
	 * No tint is given, so the icon uses the surrounding LocalContentColor.
	 */
	val backIcon: @Composable () -> Unit = {
		Icon(
			Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = "返回",
		)
	}

	val refreshIcon: @Composable () -> Unit = {
		Icon(
			Icons.Outlined.Refresh,
			contentDescription = "刷新",
			tint = Color(0xFF64748B),
		)
	}

	/**
	 * Explains that refunds on in-progress projects need support approval first and then
	 * administrator confirmation, and that support approval alone is not a refund.
	 */
	val refundNote: @Composable () -> Unit = {
		Text(
			"进行中的项目退款需先由负责客服审核，客服同意后再由管理员确认原路退回。客服同意不等于已退款。",
			color = Color(0xFF64748B),
			fontSize = 13.sp,
			lineHeight = 18.sp,
		)
	}
}
