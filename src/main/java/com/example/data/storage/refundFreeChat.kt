package com.example.data.storage

import androidx.datastore.preferences.core.edit

suspend fun UserPreferences.refundFreeChat() {
    context.userDataStore.edit { p ->
        val used = p[UserPreferences.KEY_VOICE_FREE_USED] ?: 0
        // Clamped at zero, so extra refunds never make the count negative.
        p[UserPreferences.KEY_VOICE_FREE_USED] = (used - 1).coerceAtLeast(0)
    }
}
