package com.example.ai

/**
 * Suspends the caller until ttsReady completes, then returns its result.
 */
suspend fun GeminiRealisticVoiceService.awaitTtsReady() = ttsReady.await()
