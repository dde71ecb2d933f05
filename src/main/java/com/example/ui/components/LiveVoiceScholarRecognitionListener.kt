/*
 * Speech recognition callbacks drive one listening turn of the live voice scholar flow. Final
 * results that pass a length and orb-state check are shown as the user's transcription and sent to
 * consultScholar. Errors and rejected results restart listening instead. Partial results only
 * refresh the displayed text. All state lives in the Compose states passed in, so the listener
 * shares it with its owner.
 */
package com.example.ui.components

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.ai.GeminiRealisticVoiceService
import com.example.ai.LiveVoiceScholarResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Question text, correct answer and language are fixed for the life of this listener, so changing
 * them needs a new listener.
 */
internal class LiveVoiceScholarRecognitionListener(
    private val micGrantedState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val orbState: MutableState<LiveOrbState>,
    private val listenTick: MutableIntState,
    private val rawUserText: MutableState<String>,
    private val fixedUser: MutableState<Pair<String, String>>,
    private val language: String,
    private val userTranscription: MutableState<String>,
    private val voiceService: GeminiRealisticVoiceService,
    private val consultJob: MutableState<Job?>,
    private val inAppRecognizer: MutableState<SpeechRecognizer?>,
    private val questionText: String,
    private val correctAnswer: String,
    private val scholarAnswer: MutableState<LiveVoiceScholarResult?>,
) : RecognitionListener {
    /**
     * These recognizer callbacks are intentionally no-ops.
     */
    override fun onReadyForSpeech(params: Bundle?) = Unit
    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit

    /**
     * A busy recognizer restarts with a longer wait argument (700 versus 250). A permission error
     * marks the mic as not granted and does not restart.
     */
    override fun onError(error: Int) {
        when (error) {
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> restartListening(scope, orbState, listenTick, 700)
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> writeMicGranted(micGrantedState, false)
            else -> restartListening(scope, orbState, listenTick, 250)
        }
    }

    override fun onResults(results: Bundle?) {
        // The top hypothesis is trimmed. A missing bundle or list gives zero-length text, so
        // listening restarts.
        val text = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        // Very short results are treated as noise and listening restarts.
        if (text.length >= 2 && readOrbState(orbState) == LiveOrbState.LISTENING) {
            // For example, "hi" arriving while LISTENING is shown and consulted, but "a" is not.
            showUser(rawUserText, fixedUser, language, userTranscription, text)
            consultScholar(
                voiceService = voiceService,
                scope = scope,
                consultJob = consultJob,
                inAppRecognizer = inAppRecognizer,
                questionText = questionText,
                correctAnswer = correctAnswer,
                language = language,
                orbState = orbState,
                listenTick = listenTick,
                scholarAnswer = scholarAnswer,
                query = text,
            )
        } else {
            // This branch is reached for short text, or whenever the orb is not in the LISTENING
            // state.
            restartListening(scope, orbState, listenTick, 150)
        }
    }

    override fun onPartialResults(partialResults: Bundle?) {
        val text = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
        // Partial text is not trimmed and never starts a consult.
        if (!text.isNullOrBlank() && readOrbState(orbState) == LiveOrbState.LISTENING) {
            showUser(rawUserText, fixedUser, language, userTranscription, text)
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
