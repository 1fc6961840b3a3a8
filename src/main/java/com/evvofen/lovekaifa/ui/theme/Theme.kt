/*
 * Builds a light-only Material 3 theme from the LoginColors palette and wraps app content in it.
 * The color scheme maps palette entries to Material roles, and the typography fixes five text
 * styles. Both are built once at file level and handed to MaterialTheme on every call. Outside the
 * layout editor, the theme also sets the window's status and navigation bars to light appearance
 * after each successful composition.
 */
package com.evvofen.lovekaifa.ui.theme

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Roles not listed keep the lightColorScheme defaults; primary is the near-black button fill, with
 * near-white text on it.
 */
private val Light: ColorScheme =
    lightColorScheme(
        primary = LoginColors.ButtonEnabled,
        onPrimary = LoginColors.ButtonTextOnDark,
        background = LoginColors.Background,
        onBackground = LoginColors.Title,
        surface = LoginColors.Background,
        onSurface = LoginColors.Title,
        surfaceVariant = LoginColors.FieldBg,
        onSurfaceVariant = LoginColors.Subtitle,
        error = LoginColors.Error,
        onError = Color.White,
        outline = Color(0xFFE5E5E5)
    )

/**
 * Styles not set fall back to Material defaults; because each style sets its own color, Text using
 * that style takes that color ahead of LocalContentColor.
 */
private val Type =
    Typography(
        headlineLarge =
            TextStyle(
                color = LoginColors.Title,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = (-0.5).sp,
                lineHeight = 40.sp
            ),
        bodyLarge =
            TextStyle(
                color = LoginColors.Title,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 24.sp
            ),
        bodyMedium =
            TextStyle(
                color = LoginColors.Title,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 20.sp
            ),
        bodySmall =
            TextStyle(
                color = LoginColors.Subtitle,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 16.sp
            ),
        labelLarge =
            TextStyle(
                color = LoginColors.Title,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 18.sp
            )
    )

/**
 * Content reads Light through MaterialTheme.colorScheme and Type through MaterialTheme.typography.
 */
@Composable
fun LoveKaifaTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Layout editor and preview views have no real Activity window, so the bar setup is skipped
    // there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the bar appearance is applied
        // again each time; the as? cast turns it into a no-op when the view's context is not
        // itself an Activity.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                WindowCompat.getInsetsController(window, view).apply {
                    // Match status bars to the light theme
                    isAppearanceLightStatusBars = true
                    // Light appearance makes the system draw dark icons on both bars, matching the
                    // white background.
                    isAppearanceLightNavigationBars = true
                }
            }
        }
    }

    // The provider sits inside MaterialTheme so content sees both; LocalContentColor is used by
    // Text and Icon when neither a parameter nor a style gives a color.
    MaterialTheme(colorScheme = Light, typography = Type) {
        // Default content color is the title color
        CompositionLocalProvider(LocalContentColor provides LoginColors.Title) { content() }
    }
}
