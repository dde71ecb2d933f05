package com.example.ui.components

import androidx.compose.runtime.MutableIntState
import com.example.ai.VoiceKeys
import com.example.data.storage.UserPreferences

/**
 * Stores the user's own Gemini key, applies it to the voice keys and bumps the
 * access tick.
 */
internal suspend fun saveVoiceKey(
    k: String,
    preferences: UserPreferences,
    accessTick: MutableIntState
) {
    // The key is persisted first, then applied to VoiceKeys for the running app.
    preferences.setUserGeminiKey(k)
    VoiceKeys.userKey = k
    // Bumped last, so anything woken by the tick finds the key already stored and applied.
    writeAccessTick(accessTick, accessTick.intValue + 1)
}
