package com.example.data.storage

import androidx.datastore.preferences.core.edit

suspend fun UserPreferences.setHapticsEnabled(enabled: Boolean) {
    context.userDataStore.edit {
        // Timestamp and flag are written in the same atomic edit.
        it[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
        it[UserPreferences.KEY_HAPTICS_ENABLED] = enabled
    }
}
