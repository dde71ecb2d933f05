/*
 * Lays out a top app bar. Its title shows the streak and, when given, the next-revision label; its
 * actions hold the language, theme, sound and settings buttons. Every control only calls its
 * callback. The language code, theme icon and sound icon all come back in through the parameters,
 * so the bar changes only when the caller recomposes it with new values.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsBrightness
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.storage.ThemeMode
import com.example.ui.design.languageFont
import com.example.ui.screens.tr
import com.example.ui.theme.GoldStreak

/** The hub's top bar: streak, next revision, and the language, theme, sound and settings controls. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuizTopBar(
    streakCount: Int,
    nextRevisionLabel: String?,
    currentLanguage: String,
    themeMode: ThemeMode,
    soundOn: Boolean,
    onToggleLanguage: () -> Unit,
    onToggleTheme: () -> Unit,
    onToggleSound: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The opt-in above is there because TopAppBar is an experimental Material 3 API.
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The flame is decoration and has no content description; the streak text beside
                // it carries the meaning.
                Icon(Icons.Default.Whatshot, contentDescription = null, tint = GoldStreak)
                // A single line with an ellipsis keeps a long localized streak text from pushing
                // the actions off the bar.
                Text(
                    tr(currentLanguage, "$streakCount day streak", "$streakCount دن کا تسلسل", "$streakCount दिन की लय"),
                    modifier = Modifier.padding(start = 6.dp),
                    fontWeight = FontWeight.Bold,
                    fontFamily = languageFont(currentLanguage),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Drawn only when a label is given, after the streak and in gray; null leaves the
                // streak alone in the title.
                nextRevisionLabel?.let { Text(it, Modifier.padding(start = 8.dp), color = Color.Gray) }
            }
        },
        actions = {
            TextButton(onClick = onToggleLanguage) { Text(currentLanguage.uppercase()) }
            IconButton(onClick = onToggleTheme) {
                // The icon shows the current mode, not the one a tap switches to. LIGHT, DARK and
                // SYSTEM each have their own icon.
                Icon(
                    when (themeMode) {
                        ThemeMode.LIGHT -> Icons.Default.LightMode
                        ThemeMode.DARK -> Icons.Default.DarkMode
                        ThemeMode.SYSTEM -> Icons.Default.SettingsBrightness
                    },
                    contentDescription = tr(currentLanguage, "Theme", "تھیم", "थीम"),
                )
            }
            IconButton(onClick = onToggleSound) {
                // The icon mirrors soundOn as passed in, for example VolumeUp while sound is on.
                Icon(if (soundOn) Icons.Default.VolumeUp else Icons.Default.VolumeOff, contentDescription = tr(currentLanguage, "Sound", "آواز", "आवाज़"))
            }
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Default.Settings, contentDescription = tr(currentLanguage, "Settings", "ترتیبات", "सेटिंग्स"))
            }
        },
    )
}
