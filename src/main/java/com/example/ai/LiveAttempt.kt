package com.example.ai

/** One connection attempt: a model id and whether setup sends a languageCode hint. */
data class LiveAttempt(val model: String, val withLanguageCode: Boolean)
