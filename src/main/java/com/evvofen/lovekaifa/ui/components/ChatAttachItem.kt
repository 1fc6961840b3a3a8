/*
 * Immutable description of one attachment option: an id, a label, an icon and whether it is
 * enabled, which is true by default.
 */
package com.evvofen.lovekaifa.ui.components

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

@Immutable
data class ChatAttachItem(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
)
