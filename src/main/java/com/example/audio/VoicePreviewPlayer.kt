/*
 * Speaks a short greeting that names a voice through GeminiRealisticVoiceService, on a main-thread
 * coroutine and one sample at a time. playing holds the voice being sampled, and onActive reports
 * true when a sample starts and false when it is cleared. The shared VoiceConfig.voice is switched
 * to the sample's voice for the length of the speech and then put back.
 */
package com.example.audio

import android.content.Context
import com.example.ai.GeminiRealisticVoiceService
import com.example.ai.LiveProtocol
import com.example.ai.VoiceConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Plays a short sample of a scholar voice and tells which voice is playing (null when none). */
class VoicePreviewPlayer(
    context: Context,
    private val onActive: (Boolean) -> Unit = {},
) {
    private val speaker = GeminiRealisticVoiceService(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    private val _playing = MutableStateFlow<String?>(null)
    val playing: StateFlow<String?> = _playing.asStateFlow()

    // stop runs first, so any running sample is cancelled and reported inactive before the new
    // voice is marked as playing.
    fun play(voice: String, language: String) {
        stop()
        _playing.value = voice
        onActive(true)
        job = scope.launch {
            // Gemini speech uses the current voice, so the sample borrows it for its length.
            val chosen = VoiceConfig.voice
            VoiceConfig.voice = voice
            // finally runs whether the speech finishes, fails or is cancelled, so the voice held
            // before the sample always returns.
            try {
                speaker.speakText(sample(voice, language), language, onStarted = {}, onFinished = {})
            } finally {
                VoiceConfig.voice = chosen
                // The flag is cleared only if no other voice has taken over playing since this job
                // started.
                if (_playing.value == voice) {
                    _playing.value = null
                    onActive(false)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        speaker.stopAudio()
        // onActive(false) fires only when something was playing, so repeated stops report nothing.
        if (_playing.value != null) {
            _playing.value = null
            onActive(false)
        }
    }

    private fun sample(voice: String, language: String): String {
        val name = LiveProtocol.voiceLabel(voice)
        return when (language) {
            "ur" -> "السلام علیکم، میں $name ہوں۔ آئیے مل کر سیکھیں۔"
            "hi" -> "अस्सलामु अलैकुम, मैं $name हूँ। आइए साथ मिलकर सीखें।"
            else -> "Assalamu alaikum, I am $name. Let us learn together."
        }
    }
}
