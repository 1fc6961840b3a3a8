/*
 * Holds two retry labels for the Me screen with identical text, color and 13 sp size, typed to fit
 * a RowScope content slot such as a Button's.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

object MeScreenParts {

	val retryButton: @Composable RowScope.() -> Unit = {
		Text(
			"重试",
			color = Color(0xFF2563EB),
			fontSize = 13.sp,
		)
	}

	val retryButtonFallback: @Composable RowScope.() -> Unit = {
		Text(
			"重试",
			color = Color(0xFF2563EB),
			fontSize = 13.sp,
		)
	}
}
