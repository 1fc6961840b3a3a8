/*
 * Provides five chevron icons for settings rows, one per row such as privacy, account deletion and
 * terms; each draws the same auto-mirrored right arrow at 22 dp in the Chevron color.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object SettingsScreenIcons {

	/**
	 * The auto-mirrored arrow points left in right-to-left layouts, so it stays aimed at the row's
	 * trailing edge.
	 */
	val chevronCallBackground: @Composable () -> Unit = {
		Icon(
			Icons.AutoMirrored.Filled.KeyboardArrowRight,
			contentDescription = null,
			modifier = Modifier.size(22.dp),
			tint = Chevron,
		)
	}

	/**
	 * A null contentDescription keeps the chevron silent for screen readers, so the row's own text
	 * must describe the action.
	 */
	val chevronPrivacy: @Composable () -> Unit = {
		Icon(
			Icons.AutoMirrored.Filled.KeyboardArrowRight,
			contentDescription = null,
			modifier = Modifier.size(22.dp),
			tint = Chevron,
		)
	}

	val chevronDeleteAccount: @Composable () -> Unit = {
		Icon(
			Icons.AutoMirrored.Filled.KeyboardArrowRight,
			contentDescription = null,
			modifier = Modifier.size(22.dp),
			tint = Chevron,
		)
	}

	val chevronPrivacyPolicy: @Composable () -> Unit = {
		Icon(
			Icons.AutoMirrored.Filled.KeyboardArrowRight,
			contentDescription = null,
			modifier = Modifier.size(22.dp),
			tint = Chevron,
		)
	}

	val chevronTerms: @Composable () -> Unit = {
		Icon(
			Icons.AutoMirrored.Filled.KeyboardArrowRight,
			contentDescription = null,
			modifier = Modifier.size(22.dp),
			tint = Chevron,
		)
	}
}
