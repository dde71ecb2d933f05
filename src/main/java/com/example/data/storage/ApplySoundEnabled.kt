/*
 * Stores the sound toggle after stamping the settings-updated key with the current wall-clock
 * time.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applySoundEnabled(prefs: MutablePreferences, enabled: Boolean) {
    prefs[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
    prefs[UserPreferences.KEY_SOUND_ENABLED] = enabled
}
