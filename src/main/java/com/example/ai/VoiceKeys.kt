package com.example.ai

import com.example.BuildConfig

/** The Gemini keys the voice agent can use. */
object VoiceKeys {

    const val FREE_CHAT_LIMIT = 10
    const val GET_KEY_URL = "https://aistudio.google.com/apikey"
    const val PLACEHOLDER = "MY_GEMINI_API_KEY"

    /** The user's own key, if they added one. */
    @Volatile var userKey: String? = null

    /** Whether a Google sign-in has completed. */
    @Volatile var googleSignedIn: Boolean = false

    @Volatile var sharedKey: String? = null

    /** The key baked into this build, else the shared key if it looks like a key. */
    fun builtIn(): String? =
        BuildConfig.GEMINI_API_KEY.takeIf { it.isNotBlank() && it != PLACEHOLDER }
            ?: sharedKey?.takeIf { looksLikeKey(it) }

    /** 20 to 200 characters after trimming, with no whitespace inside. */
    fun looksLikeKey(text: String): Boolean {
        val trimmed = text.trim()
        // A 25-character key with surrounding spaces passes; 19 characters, or any inner space,
        // fails.
        return trimmed.length in 20..200 && trimmed.none { it.isWhitespace() }
    }
}
