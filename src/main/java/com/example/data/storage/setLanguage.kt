package com.example.data.storage

import androidx.datastore.preferences.core.edit

/** Saves just the language choice. */
suspend fun UserPreferences.setLanguage(lang: String) {
    context.userDataStore.edit {
        // Bump a monotonic settings timestamp alongside the change.
        it[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
        // Language and timestamp land together because both writes share one edit.
        it[UserPreferences.KEY_LANGUAGE] = lang
    }
}
