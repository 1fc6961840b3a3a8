/*
 * Provides the messages screen's two 22 dp icons, a chat bubble and a work outline, both tinted
 * with SubMuted.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object MessagesScreenIcons {

	/**
	 * A null contentDescription leaves the icon out of accessibility announcements, so nearby text
	 * must carry the meaning.
	 */
	val chatBubbleIcon: @Composable () -> Unit = {
		Icon(
			Icons.Outlined.ChatBubbleOutline,
			contentDescription = null,
			modifier = Modifier.size(22.dp),
			tint = SubMuted,
		)
	}

	val workIcon: @Composable () -> Unit = {
		Icon(
			Icons.Default.WorkOutline,
			contentDescription = null,
			modifier = Modifier.size(22.dp),
			tint = SubMuted,
		)
	}
}
