/*
 * Supplies a 24 dp Spacer as a lazy list item, giving fixed empty space in the order list.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object OrderListScreenParts {

	val spacerItem: @Composable LazyItemScope.() -> Unit = {

			Spacer(Modifier.height(24.dp))
	}
}
