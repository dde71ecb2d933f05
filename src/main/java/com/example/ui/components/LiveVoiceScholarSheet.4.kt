package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.ai.GeminiLiveSession
import com.example.ai.GeminiRealisticVoiceService
import com.example.ai.LiveClient
import com.example.ai.LiveVoiceScholarResult
import com.example.ai.LiveWarmup
import com.example.ai.VoiceAccess
import com.example.ai.VoiceConfig
import com.example.ai.VoiceQuota
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Bump the listen tick after a delay, but only if the orb is still listening.
private fun restartListening(scope: CoroutineScope, orbState: MutableState<LiveOrbState>, listenTick: MutableIntState, delayMs: Long) {
    scope.launch {
        delay(delayMs)
        // Checked after the delay, so a move to THINKING, SPEAKING or STANDBY meanwhile drops the
        // bump instead of reopening the mic.
        if (readOrbState(orbState) == LiveOrbState.LISTENING) writeListenTick(listenTick, readListenTick(listenTick) + 1)
    }
}

// ── Consult Gemini scholar with the current student query (text path) ──────────
private fun consultScholar(voiceService: GeminiRealisticVoiceService, scope: CoroutineScope, consultJob: MutableState<Job?>, inAppRecognizer: MutableState<SpeechRecognizer?>,
    questionText: String, correctAnswer: String, language: String, orbState: MutableState<LiveOrbState>,
    listenTick: MutableIntState, scholarAnswer: MutableState<LiveVoiceScholarResult?>, query: String) {
    // Stop audio, the previous consult and the recognizer first, so one answer speaks at a time
    // and the mic does not pick up the reply.
    voiceService.stopAudio()
    readConsultJob(consultJob)?.cancel()
    readInAppRecognizer(inAppRecognizer)?.cancel()
    val job = scope.launch {
        writeOrbState(orbState, LiveOrbState.THINKING)
        val result = voiceService.consultAndSpeak(
            question = questionText,
            correctAnswer = correctAnswer,
            studentQuery = query,
            language = language,
            onSpeakingStart = { writeOrbState(orbState, LiveOrbState.SPEAKING) },
            onSpeakingDone = {
                writeOrbState(orbState, LiveOrbState.LISTENING)
                writeListenTick(listenTick, readListenTick(listenTick) + 1)
            }
        )
        writeScholarAnswer(scholarAnswer, result)
    }
    // Kept so the next consult or the sheet's disposal can cancel this one.
    writeConsultJob(consultJob, job)
}

// Start the live voice session when the mic is granted, a key is present and live hasn't failed.
private fun DisposableEffectScope.createLiveEffect(liveKey: String?, voiceService: GeminiRealisticVoiceService, language: String, questionText: String, correctAnswer: String, context: Context, scope: CoroutineScope,
    micGranted: MutableState<Boolean>, liveFailed: MutableState<Boolean>, access: MutableState<VoiceAccess?>, userSpeaking: MutableState<Boolean>,
    orbState: MutableState<LiveOrbState>, rawUserText: MutableState<String>, fixedUser: MutableState<String?>, userTranscription: MutableState<String?>,
    rawModelText: MutableState<String>, fixedModel: MutableState<String?>, scholarAnswer: MutableState<LiveVoiceScholarResult?>, micLevel: MutableState<Float>,
    quota: VoiceQuota?, freeLeft: MutableIntState, liveFailure: MutableState<String?>, isMuted: MutableState<Boolean>, liveSession: MutableState<GeminiLiveSession?>): DisposableEffectResult {
    var localSession: GeminiLiveSession? = null
    if (isMicGranted(micGranted) && liveKey != null && !isLiveFailed(liveFailed)) {
        val greetingCached = voiceService.hasCachedGreeting(language)
        val voice = VoiceConfig.voice
        // Reuse a pre-warmed client when one can be claimed; otherwise build a fresh one.
        val client = LiveWarmup.claim(liveKey, language, questionText, voice)
            ?: LiveClient(liveKey, language, questionText, correctAnswer, voice)
        val currentAccess = readAccess(access)
        val liveListener = object : GeminiLiveSession.Listener {
            override fun onUserSpeechStart() {
                userSpeaking.value = true
                writeOrbState(orbState, LiveOrbState.LISTENING)
            }

            override fun onUserSpeechEnd() {
                userSpeaking.value = false
                writeOrbState(orbState, LiveOrbState.THINKING)
            }

            override fun onUserText(text: String) {
                rawUserText.value = text
                fixedUser.value = gloss(text, language)
                userTranscription.value = fixedUser.value
            }

            override fun onModelText(text: String) {
                rawModelText.value = text
                fixedModel.value = gloss(text, language)
            }

            override fun onAudioStateReset() {
                fixedModel.value = null
                rawModelText.value = ""
                scholarAnswer.value = null
            }

            override fun onMicLevel(level: Float) {
                micLevel.value = level
            }

            override fun onTurnComplete(curatedAnswer: CuratedAnswer?) {
                curatedAnswer?.let {
                    fixedModel.value = it.text
                    scholarAnswer.value = LiveVoiceScholarResult(
                        query = userTranscription.value ?: "",
                        transcription = it.text,
                        audioData = it.audioData,
                        mimeType = "audio/pcm;rate=24000",
                        curated = true,
                    )
                }
                writeOrbState(orbState, LiveOrbState.STANDBY)
                userSpeaking.value = false
                quota?.record(Feature.VOICE_LIVE)
                // currentAccess is captured when the effect runs, so an access change takes effect
                // only when the effect is recreated.
                if (currentAccess is VoiceAccess.BilledFree) {
                    // Clamped so the free count never goes below zero, e.g. 0 stays 0 rather than
                    // becoming -1.
                    freeLeft.intValue = (freeLeft.intValue - 1).coerceAtLeast(0)
                }
            }

            override fun onSetupConfirmed() {
                writeOrbState(orbState, LiveOrbState.STANDBY)
                liveFailure.value = null
                liveFailed.value = false
            }

            override fun onError(error: Exception) {
                writeOrbState(orbState, LiveOrbState.STANDBY)
                // Falls back to the exception's class name when it has no message, so the failure
                // text is never null.
                liveFailure.value = error.message ?: error.javaClass.simpleName
                liveFailed.value = true
                userSpeaking.value = false
                fixedModel.value = null
                rawModelText.value = ""
            }

            override fun onClosed() {
                writeOrbState(orbState, LiveOrbState.STANDBY)
            }
        }
        // The mic is held during the greeting either way: by the session itself when no greeting
        // is cached, or through setHoldMic below when one is.
        val session = GeminiLiveSession(context, client, language, liveListener, holdMicForGreeting = !greetingCached)
        // Mute is applied before start so the first captured audio already respects it.
        session.setMuted(isMuted.value)
        localSession = session
        // Published before start so the session is visible to other code while it connects;
        // cleared again on dispose.
        writeLiveSession(liveSession, session)
        writeOrbState(orbState, LiveOrbState.THINKING)
        session.start()
        if (greetingCached) {
            // Play the cached greeting with the mic held.
            session.setHoldMic(true)
            scope.launch { liveGreeting(voiceService, language, orbState, session) }
        }
    }
    return onDispose {
        // localSession stays null when no session was started, so disposal only clears the shared
        // state.
        localSession?.stop()
        writeLiveSession(liveSession, null)
    }
}

// Create the in-app speech recognizer when live mode is off and recognition is available.
private fun DisposableEffectScope.createRecognizerEffect(liveMode: Boolean, liveKey: String?, context: Context, micGranted: MutableState<Boolean>, scope: CoroutineScope, orbState: MutableState<LiveOrbState>,
    listenTick: MutableIntState, rawUserText: MutableState<String>, fixedUser: MutableState<String?>, language: String, userTranscription: MutableState<String?>,
    voiceService: GeminiRealisticVoiceService, consultJob: MutableState<Job?>, inAppRecognizer: MutableState<SpeechRecognizer?>, questionText: String,
    correctAnswer: String, scholarAnswer: MutableState<LiveVoiceScholarResult?>): DisposableEffectResult {
    // Built only outside live mode, so the recognizer and a live session never run from the same
    // pass.
    val recognizer = if (isMicGranted(micGranted) && !liveMode && liveKey != null && SpeechRecognizer.isRecognitionAvailable(context)) {
        SpeechRecognizer.createSpeechRecognizer(context).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) { }
                override fun onBeginningOfSpeech() { }
                override fun onRmsChanged(rmsdB: Float) { }
                override fun onBufferReceived(buffer: ByteArray?) { }
                override fun onEndOfSpeech() {
                    if (isMicGranted(micGranted)) writeOrbState(orbState, LiveOrbState.THINKING)
                }
                override fun onError(error: Int) {
                    // STANDBY means listening was stopped, so errors then do not restart it;
                    // otherwise retry after 450 ms.
                    if (isMicGranted(micGranted) && readOrbState(orbState) != LiveOrbState.STANDBY) {
                        restartListening(scope, orbState, listenTick, 450L)
                    }
                }
                override fun onPartialResults(partialResults: Bundle?) {
                    val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    if (!matches.isNullOrEmpty()) {
                        // EXTRA_MAX_RESULTS is 1, so the first match is the only one expected.
                        val partial = matches[0]
                        rawUserText.value = partial
                        fixedUser.value = gloss(partial, language)
                        userTranscription.value = fixedUser.value
                    }
                }
                override fun onResults(results: Bundle?) {
                    val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    if (!matches.isNullOrEmpty()) {
                        val query = matches[0]
                        userTranscription.value = gloss(query, language)
                        // The raw recognized text is sent to the scholar; only the display copy is
                        // glossed.
                        consultScholar(voiceService, scope, consultJob, inAppRecognizer, questionText, correctAnswer, language, orbState, listenTick, scholarAnswer, query)
                    } else {
                        // Empty or missing results are handled like an error: relisten unless in
                        // STANDBY.
                        if (isMicGranted(micGranted) && readOrbState(orbState) != LiveOrbState.STANDBY) {
                            restartListening(scope, orbState, listenTick, 450L)
                        }
                    }
                }
                override fun onEvent(eventType: Int, params: Bundle?) { }
            })
        }
    } else null
    writeInAppRecognizer(inAppRecognizer, recognizer)
    return onDispose {
        recognizer?.destroy()
        writeInAppRecognizer(inAppRecognizer, null)
    }
}

// Cancel any in-flight scholar consult when the sheet leaves composition.
private fun DisposableEffectScope.createConsultEffect(voiceService: GeminiRealisticVoiceService, consultJob: MutableState<Job?>): DisposableEffectResult {
    // Cancels a consult still running when the sheet leaves composition and stops any speech it
    // started.
    return onDispose {
        readConsultJob(consultJob)?.cancel()
        writeConsultJob(consultJob, null)
        voiceService.stopAudio()
    }
}

// Start in-app recognition when live mode is off, the mic is open and the orb is listening.
private fun startListening(liveMode: Boolean, liveKey: String?, isMuted: MutableState<Boolean>, micGranted: MutableState<Boolean>,
    orbState: MutableState<LiveOrbState>, language: String, context: Context, inAppRecognizer: MutableState<SpeechRecognizer?>) {
    if (!liveMode && liveKey != null && !isMuted(isMuted) && isMicGranted(micGranted) && readOrbState(orbState) == LiveOrbState.LISTENING) {
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Any language other than "ur" or "hi" is recognized as Indian English.
                val locale = when (language) {
                    "ur" -> "ur-PK"
                    "hi" -> "hi-IN"
                    else -> "en-IN"
                }
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
                // Silence lengths after which the recognizer treats input as complete
                putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1000L)
                putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 800L)
            }
            // Cancelled first so a session still running does not block the new startListening
            // call.
            readInAppRecognizer(inAppRecognizer)?.cancel()
            readInAppRecognizer(inAppRecognizer)?.startListening(intent)
        } catch (e: Exception) {
            // Failures are only logged, and the orb state is left as LISTENING.
            e.printStackTrace()
        }
    }
}
