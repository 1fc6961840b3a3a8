/*
 * Provides fixed-text button labels as composable RowScope lambdas, so a Material3 Button's
 * content slot can take them directly.
 */
package com.evvofen.lovekaifa.web

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Uses the default font weight.
 */
internal val reloginButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "\u91CD\u65B0\u767B\u5F55")
}
/**
 * The semi-bold weight sets this label apart from the relogin one.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "\u91CD\u8BD5", fontWeight = FontWeight.SemiBold)
}
