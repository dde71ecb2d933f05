package com.example.data.storage

import androidx.datastore.preferences.core.edit

/**
 * Stores the last synced hash; a blank value clears it.
 */
suspend fun UserPreferences.setLastSyncedHash(value: String) {
    context.userDataStore.edit {
        // Removing the key, rather than storing blank text, leaves it absent for readers.
        if (value.isBlank()) it.remove(UserPreferences.KEY_SYNC_HASH)
        else it[UserPreferences.KEY_SYNC_HASH] = value
    }
}
