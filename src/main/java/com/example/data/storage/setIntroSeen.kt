package com.example.data.storage

import androidx.datastore.preferences.core.edit

/** Marks the first-run intro as seen. */
suspend fun UserPreferences.setIntroSeen() {
    // Writes only true; this function never resets the flag.
    context.userDataStore.edit { it[UserPreferences.KEY_INTRO_SEEN] = true }
}
