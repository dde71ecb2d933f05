/*
 * Stores the progress-owner uid, but a blank or whitespace-only uid removes the key instead.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyProgressOwner(prefs: MutablePreferences, uid: String) {
    if (uid.isBlank()) {
        prefs.remove(UserPreferences.KEY_PROGRESS_OWNER)
    } else {
        prefs[UserPreferences.KEY_PROGRESS_OWNER] = uid
    }
}
