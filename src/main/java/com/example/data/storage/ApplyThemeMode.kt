/*
 * Stamps the settings-updated time and persists the theme mode as its enum constant name.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyThemeMode(prefs: MutablePreferences, mode: ThemeMode) {
    prefs[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
    // Because the name is stored, renaming a ThemeMode constant changes the saved string.
    prefs[UserPreferences.KEY_THEME_MODE] = mode.name
}
