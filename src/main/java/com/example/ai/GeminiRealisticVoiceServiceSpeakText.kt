package com.example.ai

import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File

suspend fun GeminiRealisticVoiceService.speakTextBody(
    cacheFile: File?,
    gen: Int,
    text: String,
    language: String,
    onStarted: () -> Unit,
    onFinished: () -> Unit
) {
    // A missing or empty cache file goes to the network; a failed read or playback also falls
    // through.
    if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
        try {
            val bytes = cacheFile.readBytes()
            playPcm(bytes, gen, onStarted, onFinished)
            return
        } catch (e: Exception) {
            Log.w("GeminiVoiceService", "Cached speech failed: ${e.message}")
        }
    }

    val apiKey = apiKeyOrNull()
    if (apiKey != null) {
        val streamPlayer = PcmStreamPlayer(24000)
        player = streamPlayer
        val collected = ByteArrayOutputStream()
        var anyPlayed = false
        var success = false
        try {
            // Try each TTS model in turn until one returns audio
            for (modelName in listOf(
                "gemini-2.5-pro-preview-tts",
                "gemini-3.8-flash-tts"
            )) {
                // Drops a failed model's bytes so they are never cached.
                collected.reset()
                success = fetchTtsPcm(text, language, apiKey, modelName) { chunk ->
                    if (gen != this.generation) return@fetchTtsPcm
                    // onStarted fires once, on the first chunk for the current generation, across
                    // all models.
                    if (!anyPlayed) {
                        anyPlayed = true
                        onStarted()
                    }
                    collected.write(chunk)
                    streamPlayer.write(chunk)
                }
                if (success) {
                    break
                }
            }
            if (success && gen == this.generation) {
                streamPlayer.awaitDrain()
            }
        } finally {
            streamPlayer.stop()
            // A newer call may have installed its own player; only clear ours.
            if (player === streamPlayer) {
                player = null
            }
        }
        if (success) {
            // Only complete audio for a still-current request is cached.
            if (cacheFile != null && gen == generation && collected.size() > 0) {
                try {
                    cacheFile.writeBytes(collected.toByteArray())
                } catch (_: Exception) {
                }
            }
            if (gen == generation) {
                onFinished()
            }
            return
        }
    }

    // Reached with no API key or when every model failed.
    speakWithSystemTts(text, language, gen, onStarted, onFinished)
}
