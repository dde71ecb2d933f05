/*
 * Overwrites local display, audio and voice settings with a synced snapshot only when its
 * timestamp is newer; otherwise it only fills in a missing gender.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.sync.SyncedSettings
import kotlin.jvm.internal.Ref

internal fun MutablePreferences.applyRemoteSettings(
    remote: SyncedSettings?,
    remoteGender: String,
    applyKey: Ref.BooleanRef
) {
    // An absent local timestamp counts as 0, so any positive remote timestamp wins, while an equal
    // one keeps the local values.
    val localUpdated = this[UserPreferences.KEY_SETTINGS_UPDATED] ?: 0L
    if (remote != null && remote.updatedAt > localUpdated) {
        this[UserPreferences.KEY_LANGUAGE] = remote.language
        this[UserPreferences.KEY_THEME_MODE] = remote.theme
        this[UserPreferences.KEY_TEXT_SCALE] = remote.textScale.coerceIn(UserPreferences.MIN_TEXT_SCALE, UserPreferences.MAX_TEXT_SCALE)
        this[UserPreferences.KEY_SOUND_ENABLED] = remote.sound
        this[UserPreferences.KEY_HAPTICS_ENABLED] = remote.haptics
        this[UserPreferences.KEY_MUSIC_ENABLED] = remote.music
        this[UserPreferences.KEY_AUTOPLAY_RECITATION] = remote.autoplay
        // A blank remote voice or gender leaves the stored value in place.
        if (remote.voice.isNotBlank()) {
            this[UserPreferences.KEY_SCHOLAR_VOICE] = remote.voice
        }
        if (remoteGender.isNotBlank()) {
            this[UserPreferences.KEY_GENDER] = remoteGender
        }
        this[UserPreferences.KEY_SETTINGS_UPDATED] = remote.updatedAt
        // Tells the caller through the shared ref that the remote settings were applied.
        applyKey.element = true
    } else if (remoteGender.isNotBlank() && (this[UserPreferences.KEY_GENDER] ?: "").isBlank()) {
        // This only fills an absent or blank local gender and never overwrites a stored one.
        this[UserPreferences.KEY_GENDER] = remoteGender
    }
}
