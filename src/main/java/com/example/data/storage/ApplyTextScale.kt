/*
 * Stamps the settings-updated time, then stores the scale clamped into the
 * MIN_TEXT_SCALE..MAX_TEXT_SCALE range.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyTextScale(prefs: MutablePreferences, scale: Float) {
    prefs[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
    // Out-of-range input is saved as the nearest bound instead of being rejected.
    prefs[UserPreferences.KEY_TEXT_SCALE] = scale.coerceIn(UserPreferences.MIN_TEXT_SCALE, UserPreferences.MAX_TEXT_SCALE)
}
