/*
 * Relays Android speech progress to the given callbacks, reporting a start only while the
 * service's generation equals the one captured at construction, and reporting completion
 * regardless of generation.
 */
package com.example.ai

import android.speech.tts.UtteranceProgressListener

@Suppress("DEPRECATION")
class SystemTtsProgressListener(
    private val gen: Int,
    private val service: GeminiRealisticVoiceService,
    private val onStarted: () -> Unit,
    private val whenDone: () -> Unit
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        if (gen == service.generation) {
            onStarted()
        }
    }

    override fun onDone(utteranceId: String?) {
        whenDone()
    }

    /**
     * An error takes the same completion path as onDone.
     */
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        whenDone()
    }
}
