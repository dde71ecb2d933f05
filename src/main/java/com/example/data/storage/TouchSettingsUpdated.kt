/*
 * Updates only the settings-updated key, setting it to the current wall-clock milliseconds.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun touchSettingsUpdated(prefs: MutablePreferences) {
    prefs[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
}
