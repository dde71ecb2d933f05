package com.example.data.storage

import androidx.datastore.preferences.core.edit

suspend fun UserPreferences.setAutoplayRecitation(enabled: Boolean) {
    context.userDataStore.edit {
        // Every settings change bumps this timestamp in the same edit.
        it[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
        it[UserPreferences.KEY_AUTOPLAY_RECITATION] = enabled
    }
}
