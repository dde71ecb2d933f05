package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Removes every entry from the preferences snapshot, including intro-seen. Used for full sign-out resets. */
internal fun MutablePreferences.clearPreferences() {
    // Unlike retainDeviceKeysAndMarkIntroSeen, this also drops device-scope keys and intro-seen.
    clear()
}
