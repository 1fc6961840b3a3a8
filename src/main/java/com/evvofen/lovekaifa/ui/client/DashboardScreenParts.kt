/*
 * Holds reusable composable slot lambdas for the dashboard: three retry labels that fit a
 * Button-style RowScope content slot, plus empty and loading rows for a lazy list item. Each is an
 * object-level val, so the same lambda instance is passed on every recomposition.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvofen.lovekaifa.ui.components.PageLoadingIndicator

object DashboardScreenParts {

	val retryButtonPlain: @Composable RowScope.() -> Unit = {
		Text(
			"重试",
			color = Color(0xFF2563EB),
		)
	}

	val retryButtonSized: @Composable RowScope.() -> Unit = {
		Text(
			"重试",
			color = Color(0xFF2563EB),
			fontSize = 13.sp,
		)
	}

	/**
	 * Plain Text with no color or size, so it takes both from the surrounding LocalContentColor
	 * and LocalTextStyle.
	 */
	val retryButtonDefault: @Composable RowScope.() -> Unit = {
		Text("重试")
	}

	/**
	 * Modifier order matters: fillMaxWidth before background paints the full row width, and
	 * padding after background keeps the 36 dp inset inside the painted area.
	 */
	val emptyStateItem: @Composable LazyItemScope.() -> Unit = {

			Text(
				text = "暂无已发布的开发案例",
				color = Color(0xFFA3A3A3),
				fontSize = 13.sp,
				modifier = Modifier
					.fillMaxWidth()
					.background(DrawerSheetBg)
					.padding(horizontal = ContentSidePad, vertical = 36.dp),
			)
	}

	/**
	 * A fixed 160 dp height with centered content keeps the row from shrinking to the 26 dp
	 * indicator.
	 */
	val loadingItem: @Composable LazyItemScope.() -> Unit = {

			Box(
				modifier = Modifier
					.fillMaxWidth()
					.background(DrawerSheetBg)
					.height(160.dp),
				contentAlignment = Alignment.Center,
			) {
				PageLoadingIndicator(
					color = Color(0xFF171717),
					size = 26.dp,
				)
			}
	}
}
