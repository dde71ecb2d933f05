/*
 * Saves the voice string unchanged and stamps the settings-updated key with the current time.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyScholarVoice(prefs: MutablePreferences, voice: String) {
    prefs[UserPreferences.KEY_SCHOLAR_VOICE] = voice
    prefs[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
}
