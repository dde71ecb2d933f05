package com.example.data.storage

import androidx.datastore.preferences.core.edit

/** Saves just the gender choice. Same epoch-bump pattern as setLanguage. */
suspend fun UserPreferences.setGender(gender: String) {
    // One edit writes both keys, so readers never see one without the other.
    context.userDataStore.edit {
        it[UserPreferences.KEY_GENDER] = gender
        // Bump the settings timestamp, as setLanguage does.
        it[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
    }
}
