package com.example.ui.components

import androidx.compose.runtime.MutableIntState
import com.example.ai.VoiceKeys
import com.example.data.storage.UserPreferences

/** Removes the user key and bumps the access tick. */
internal suspend fun clearVoiceKey(
    preferences: UserPreferences,
    accessTick: MutableIntState
) {
    // Storage marks "no key" with an empty string, while VoiceKeys takes null.
    preferences.setUserGeminiKey("")
    VoiceKeys.userKey = null
    // Bumped last, after the key is gone from both places.
    writeAccessTick(accessTick, accessTick.intValue + 1)
}
