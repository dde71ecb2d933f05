/*
 * Builds the app's Material 3 theme. It picks the dark or light color scheme from the palette
 * colors and a typography set keyed by language code. It also recolors the status bar to match,
 * then hands both to MaterialTheme for the content.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Dark mode takes the vibrant green and teal as primary and secondary so they stand out against
 * the dark background.
 */
private val DarkColorScheme = darkColorScheme(
    primary = PrimaryGreenVibrant,
    onPrimary = DarkBackground,
    primaryContainer = PrimaryGreen,
    onPrimaryContainer = DarkTextPrimary,
    secondary = TealVibrant,
    onSecondary = DarkBackground,
    tertiary = PurpleAccent,
    background = DarkBackground,
    onBackground = DarkTextPrimary,
    surface = DarkSurface,
    onSurface = DarkTextPrimary,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkTextSecondary,
    outline = SoftSage.copy(alpha = 0.4f)
)

private val LightColorScheme = lightColorScheme(
    primary = PrimaryGreen,
    onPrimary = LightSurface,
    primaryContainer = LightSurfaceVariant,
    onPrimaryContainer = PrimaryGreen,
    secondary = TealAccent,
    onSecondary = LightSurface,
    tertiary = PurpleAccent,
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightTextSecondary,
    outline = SoftSage.copy(alpha = 0.5f)
)

/**
 * An explicit language wins over isUrdu; for example, isUrdu = true with language = "hi" yields
 * Hindi typography, and unknown codes fall back to AppTypography.
 */
@Composable
fun IslamicQuizTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    isUrdu: Boolean = false,
    language: String = if (isUrdu) "ur" else "en",
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Select Typography based on language
    val appTypography = when (language) {
        "ur" -> UrduAppTypography
        "hi" -> HindiAppTypography
        else -> AppTypography
    }

    val view = LocalView.current
    // In edit mode the view's context need not be an Activity, so window changes are skipped
    // there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the status bar follows theme
        // switches.
        SideEffect {
            val window = (view.context as? Activity)?.window
            if (window != null) {
                window.statusBarColor = colorScheme.background.toArgb()
                // True asks for dark status-bar icons, which suit the light background.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = appTypography,
        content = content
    )
}
