/*
 * Copies text-to-speech utterance progress into a Compose Boolean, so the UI can react while
 * speech plays; both finishing and failing set it back to false.
 */
package com.example.ui.components

import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.MutableState

class SpeechStateListener(
    private val isSpeaking: MutableState<Boolean>
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) { isSpeaking.value = true }
    override fun onDone(utteranceId: String?) { isSpeaking.value = false }
    override fun onError(utteranceId: String?) { isSpeaking.value = false }
}
