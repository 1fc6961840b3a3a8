/*
 * Holds a status label with background and foreground colors; equality compares all three fields.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.ui.graphics.Color

internal data class StatusUi(val label: String, val bg: Color, val fg: Color)
