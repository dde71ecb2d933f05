package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ai.LiveProtocol
import com.example.ai.VoiceKeys
import com.example.data.storage.ThemeMode
import com.example.data.sync.SyncState
import com.example.ui.components.ApiKeyEditor
import com.example.ui.design.TextZoomPanel
import com.example.ui.design.languageFont

/**
 * A composable lambda value, not a function; callers invoke it inside their own layout.
 */
val appInfoRow: @Composable () -> Unit =
    {
        Row(
            modifier = Modifier.padding(18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null content description marks the icon as decorative, so accessibility services
            // skip it and rely on the text beside it.
            Icon(
                Icons.Default.Info,
                null,
                Modifier.size(22.dp),
                MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Islamic Quiz 1.0", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                // Smaller size and onSurfaceVariant keep this line visually below the title.
                Text(
                    "Made with ❤️ by Jordan · Made in India 🇮🇳",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

/**
 * Language, theme, sound, haptics, music, recitation autoplay, text size, the own Gemini key and the
 * free voice count, the scholar's voice, cloud sync and the app's info. System back leaves it.
 */
@Composable
fun SettingsScreen(
    language: String,
    onLanguageChange: (String) -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    soundEnabled: Boolean,
    hapticsEnabled: Boolean,
    musicEnabled: Boolean,
    autoplayRecitation: Boolean,
    onToggleSound: () -> Unit,
    onToggleHaptics: () -> Unit,
    onToggleMusic: () -> Unit,
    onToggleAutoplay: () -> Unit,
    textScale: Float,
    onTextScaleChange: (Float) -> Unit,
    onResetTextScale: () -> Unit,
    hasCustomKey: Boolean,
    voiceFreeUsed: Int,
    hasBuiltInVoices: Boolean,
    onCheckKey: (String) -> Unit,
    onClearKey: () -> Unit,
    onPreviewVoice: (String) -> Unit,
    previewingScholar: String?,
    scholarVoice: String,
    onScholarVoiceChange: (String) -> Unit,
    syncState: SyncState,
    syncMessage: String?,
    syncLast: String?,
    syncSignedIn: Boolean,
    onSync: () -> Unit,
) {
    val font = languageFont(language)
    @Composable
    fun Section(title: String, content: @Composable () -> Unit) = Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontFamily = font)
            content()
        }
    }
    @Composable
    fun Toggle(label: String, on: Boolean, onToggle: () -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontFamily = font)
        Switch(checked = on, onCheckedChange = { onToggle() })
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Section(tr(language, "Language", "زبان", "भाषा")) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("en" to "English", "ur" to "اردو", "hi" to "हिन्दी").forEach { (code, name) ->
                    FilterChip(selected = code == language, onClick = { onLanguageChange(code) }, label = { Text(name, fontFamily = languageFont(code)) })
                }
            }
        }
        Section(tr(language, "Theme", "تھیم", "थीम")) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ThemeMode.entries.forEach { mode ->
                    val label = when (mode) {
                        ThemeMode.SYSTEM -> tr(language, "System", "سسٹم", "सिस्टम")
                        ThemeMode.LIGHT -> tr(language, "Light", "روشن", "हल्का")
                        ThemeMode.DARK -> tr(language, "Dark", "تاریک", "गहरा")
                    }
                    FilterChip(selected = mode == themeMode, onClick = { onThemeModeChange(mode) }, label = { Text(label, fontFamily = font) })
                }
            }
        }
        Section(tr(language, "Sound and feel", "آواز اور احساس", "आवाज़ और एहसास")) {
            Toggle(tr(language, "Sound effects", "صوتی اثرات", "ध्वनि प्रभाव"), soundEnabled, onToggleSound)
            Toggle(tr(language, "Haptics", "ارتعاش", "कंपन"), hapticsEnabled, onToggleHaptics)
            Toggle(tr(language, "Music", "موسیقی", "संगीत"), musicEnabled, onToggleMusic)
            Toggle(tr(language, "Autoplay recitation", "خودکار تلاوت", "स्वचालित तिलावत"), autoplayRecitation, onToggleAutoplay)
        }
        Section(tr(language, "Text size", "متن کا سائز", "पाठ का आकार")) {
            TextZoomPanel(scale = textScale, onScaleChange = onTextScaleChange)
            TextButton(onClick = onResetTextScale) { Text(tr(language, "Reset", "بحال کریں", "रीसेट"), fontFamily = font) }
        }
        Section(tr(language, "AI scholar", "اے آئی عالم", "एआई विद्वान")) {
            if (hasBuiltInVoices && !hasCustomKey) {
                Text(tr(language, "Free voice chats used: $voiceFreeUsed of ${VoiceKeys.FREE_CHAT_LIMIT}", "مفت وائس چیٹ: ${VoiceKeys.FREE_CHAT_LIMIT} میں سے $voiceFreeUsed", "मुफ़्त वॉयस चैट: ${VoiceKeys.FREE_CHAT_LIMIT} में से $voiceFreeUsed"), fontFamily = font)
            }
            ApiKeyEditor(language = language, hasKey = hasCustomKey, onSave = { onCheckKey(it) }, onRemove = { onClearKey() })
            LiveProtocol.VOICES.forEach { voice ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FilterChip(selected = voice == scholarVoice, onClick = { onScholarVoiceChange(voice) }, label = { Text(LiveProtocol.voiceLabel(voice)) })
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = { onPreviewVoice(voice) }) {
                        Text(if (previewingScholar == voice) tr(language, "Playing…", "چل رہا ہے…", "चल रहा है…") else tr(language, "Preview", "سنیں", "सुनें"), fontFamily = font)
                    }
                }
            }
        }
        Section(tr(language, "Cloud sync", "کلاؤڈ ہم آہنگی", "क्लाउड सिंक")) {
            Text("${syncState.name}${syncMessage?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()}", modifier = Modifier.testTag("sync_state"))
            syncLast?.takeIf { syncSignedIn && it.isNotBlank() }?.let { Text(tr(language, "Last sync: $it", "آخری ہم آہنگی: $it", "पिछला सिंक: $it"), fontFamily = font) }
            OutlinedButton(onClick = onSync) {
                Text(if (syncSignedIn) tr(language, "Sync now", "ابھی ہم آہنگ کریں", "अभी सिंक करें") else tr(language, "Sign in to sync", "ہم آہنگی کے لیے سائن ان کریں", "सिंक के लिए साइन इन करें"), fontFamily = font)
            }
        }
        Card(Modifier.fillMaxWidth()) { appInfoRow() }
    }
}
