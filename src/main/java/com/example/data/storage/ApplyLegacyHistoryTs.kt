/*
 * Writes the given legacy history timestamp into the mutable preferences.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyLegacyHistoryTs(prefs: MutablePreferences, ts: Long) {
    prefs[UserPreferences.KEY_LEGACY_HISTORY_TS] = ts
}
