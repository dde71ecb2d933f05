package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Fusión del uso de voz gratis consumida (máximo local vs remoto). */
internal suspend fun mergeVoiceFreeUsed(prefs: MutablePreferences, remote: Int) {
    val local = prefs[UserPreferences.KEY_VOICE_FREE_USED] ?: 0
    // Max never lowers the consumed count: local 3, remote 5 gives 5.
    prefs[UserPreferences.KEY_VOICE_FREE_USED] = Math.max(local, remote)
}
