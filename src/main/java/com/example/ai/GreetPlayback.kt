package com.example.ai

import android.util.Log
import java.io.File

private suspend fun GeminiRealisticVoiceService.greetPlayback(
    cached: File,
    generation: Int,
    onPlaybackStarted: () -> Unit,
    onPlaybackFinished: () -> Unit,
    languageCode: String,
    text: String
) {
    // A failed read falls through to the system voice instead of propagating.
    try {
        // An empty file counts as missing.
        if (cached.exists() && cached.length() > 0L) {
            playPcm(cached.readBytes(), generation, onPlaybackStarted, onPlaybackFinished)
            return
        }
    } catch (error: Exception) {
        Log.w("GeminiVoiceService", "Cached greeting failed: ${error.message}")
    }
    // No usable cached greeting: refill the cache in the background and speak with the system voice.
    apiKeyOrNull()?.let { launchCachePrefetch(languageCode, it) }
    speakWithSystemTts(text, languageCode, generation, onPlaybackStarted, onPlaybackFinished)
}
