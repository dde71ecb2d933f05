package com.example.ai

/**
 * Server-VAD turn detection settings for the live session: how long a
 * silence ends the turn, and how much audio before detected speech is kept.
 */
data class TurnConfig(
    val silenceMs: Int = 600,
    val prefixPaddingMs: Int = 40,
)
