package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/**
 * Strips the [Preferences] snapshot down to the device-scope keys ([UserPreferences.DEVICE_KEYS]) and sets
 * [UserPreferences.KEY_INTRO_SEEN] to true. Used during sign-out so per-account state is reset.
 */
internal fun MutablePreferences.retainDeviceKeysAndMarkIntroSeen() {
    // Keys are gathered into a list first, so removal does not run during iteration over asMap().
    val keysToRemove = asMap().keys.filter { it.name !in UserPreferences.DEVICE_KEYS }
    keysToRemove.forEach { remove(it) }
    // Set after the removal, so intro-seen survives even if it is not a device key.
    this[UserPreferences.KEY_INTRO_SEEN] = true
}
