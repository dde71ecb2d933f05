package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Store the trimmed remote AI key in preferences. */
internal fun MutablePreferences.applyRemoteAiKey(remoteAiKey: String) {
    // Surrounding whitespace is dropped; a blank key is still written, not removed.
    this[UserPreferences.KEY_USER_GEMINI_KEY] = remoteAiKey.trim()
}
