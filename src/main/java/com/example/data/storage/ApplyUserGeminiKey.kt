/*
 * Stores the key trimmed of surrounding whitespace; a blank key removes the entry altogether.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyUserGeminiKey(prefs: MutablePreferences, key: String) {
    if (key.isBlank()) {
        prefs.remove(UserPreferences.KEY_USER_GEMINI_KEY)
    } else {
        prefs[UserPreferences.KEY_USER_GEMINI_KEY] = key.trim()
    }
}
