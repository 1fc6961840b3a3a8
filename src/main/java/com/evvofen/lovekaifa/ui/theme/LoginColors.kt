/*
 * Fixed ARGB palette for text, fields, buttons, links, errors and background, which Theme.kt maps
 * onto Material color roles and text styles.
 */
package com.evvofen.lovekaifa.ui.theme

import androidx.compose.ui.graphics.Color

object LoginColors {
    // Typography
    val Title = Color(0xFF0A0A0A)
    val Subtitle = Color(0xFF737373)
    val Label = Color(0xFF525252)
    val FieldPlaceholder = Color(0xFFA3A3A3)

    // Surfaces & actions
    val FieldBg: Color = Color(0xFFF5F5F5)
    val ButtonEnabled: Color = Color(0xFF171717)
    val ButtonDisabled: Color = Color(0xFFD4D4D4)
    val ButtonTextOnDark: Color = Color(0xFFFAFAFA)
    /**
     * Same value as ButtonTextOnDark, so a disabled button differs from an enabled one only by its
     * fill.
     */
    val ButtonTextDisabled: Color = Color(0xFFFAFAFA)

    val Link: Color = Color(0xFF0A0A0A)
    val Footer: Color = Color(0xFFA3A3A3)
    val Error: Color = Color(0xFFDC2626)
    val Background: Color = Color(0xFFFFFFFF)
    /**
     * Alpha 0x14 is 20 of 255, about 8% opaque black.
     */
    val GridLine: Color = Color(0x14000000) // faint gridline overlay

    // Brand
    val WeChatGreen: Color = Color(0xFF07C160)
}
