package com.example.ui.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.ai.GeminiLiveSession
import com.example.ai.GeminiRealisticVoiceService
import com.example.ai.LiveFailure
import com.example.ai.LiveVoiceScholarResult
import com.example.ai.VoiceAccess
import com.example.ai.VoiceKeys
import com.example.data.storage.UserPreferences
import kotlinx.coroutines.Job

// Content column of the live voice scholar sheet: reads the shared state, builds the button
// handlers (stop, mute, pause, microphone permission or settings, access actions) and passes
// them to the voice body.
@Composable
fun ColumnScope.liveVoiceScholarSheetContent(
    statusText: String,
    language: String,
    liveMode: Boolean,
    voiceService: GeminiRealisticVoiceService,
    liveKey: String,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    prefs: UserPreferences,
    onSignIn: () -> Unit,
    onDismiss: () -> Unit,
    orbStateDelegate: MutableState<LiveOrbState>,
    userTranscriptionDelegate: MutableState<String>,
    scholarAnswerDelegate: MutableState<LiveVoiceScholarResult?>,
    isMutedDelegate: MutableState<Boolean>,
    micGrantedDelegate: MutableState<Boolean>,
    micBlockedDelegate: MutableState<Boolean>,
    userSpeakingDelegate: MutableState<Boolean>,
    micLevelDelegate: MutableState<Float>,
    accessDelegate: MutableState<VoiceAccess>,
    freeLeftDelegate: MutableIntState,
    liveFailureDelegate: MutableState<LiveFailure?>,
    liveSessionDelegate: MutableState<GeminiLiveSession?>,
    consultJobDelegate: MutableState<Job?>,
    listenTickDelegate: MutableIntState,
    inAppRecognizerDelegate: MutableState<SpeechRecognizer?>,
    accessTickDelegate: MutableIntState,
    startListening: () -> Unit
) {
    // Each local reads through its MutableState delegate, so the remembered handlers below see the
    // current value when invoked. That is why no state appears in their remember keys.
    var orbState by orbStateDelegate
    val userTranscription by userTranscriptionDelegate
    val scholarAnswer by scholarAnswerDelegate
    var isMuted by isMutedDelegate
    val micGranted by micGrantedDelegate
    val micBlocked by micBlockedDelegate
    val userSpeaking by userSpeakingDelegate
    val micLevel by micLevelDelegate
    val access by accessDelegate
    val freeLeft by freeLeftDelegate
    val liveFailure by liveFailureDelegate
    val liveSession by liveSessionDelegate
    val consultJob by consultJobDelegate
    var listenTick by listenTickDelegate
    val inAppRecognizer by inAppRecognizerDelegate
    var accessTick by accessTickDelegate

    val hasUserKey = !VoiceKeys.userKey.isNullOrBlank()

    // In live mode the session is interrupted and the orb state is left alone. Otherwise the
    // pending consult job is cancelled and the orb goes back to LISTENING.
    val stopPlayback: () -> Unit = remember(liveMode, voiceService) {
        {
            if (liveMode) {
                voiceService.stopAudio()
                liveSession?.interrupt()
            } else {
                voiceService.stopAudio()
                consultJob?.cancel()
                orbState = LiveOrbState.LISTENING
                // The increment changes state even when orbState was already LISTENING.
                listenTick++
            }
        }
    }

    val toggleMute: () -> Unit = remember(liveMode, liveKey, language, context) {
        {
            // The session receives the flipped value, because isMuted is read again after
            // assignment.
            isMuted = !isMuted
            liveSession?.setMuted(isMuted)
            if (isMuted) {
                // stopListening lets the recognizer still deliver what it heard. Pausing uses
                // cancel instead, which discards it.
                inAppRecognizer?.stopListening()
            } else if (orbState == LiveOrbState.LISTENING) {
                startListening()
            }
        }
    }

    val togglePause: () -> Unit = remember(liveMode, liveKey, language, context, voiceService) {
        {
            if (orbState == LiveOrbState.PAUSED) {
                // The state is set to LISTENING before listening starts again.
                orbState = LiveOrbState.LISTENING
                liveSession?.applyPaused(false)
                startListening()
            } else {
                // Pausing stops every source at once: the session, audio playback, the consult job
                // and the in-app recognizer.
                liveSession?.applyPaused(true)
                orbState = LiveOrbState.PAUSED
                voiceService.stopAudio()
                consultJob?.cancel()
                inAppRecognizer?.cancel()
            }
        }
    }

    val requestOrOpenSettings: () -> Unit = remember(context, permissionLauncher) {
        {
            if (micBlocked) {
                // The permission can no longer be requested, so open the app's settings page instead.
                val settings = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(settings)
            } else {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    // Both access actions update the preferences and bump the tick so access is re-read.
    val saveVoiceKey: suspend (String) -> Unit = remember(prefs) {
        { key ->
            prefs.saveVoiceKey(key)
            // The tick is bumped only after the suspend save returns, so access is re-read with
            // the new key in place.
            accessTick++
        }
    }

    val startTrial: suspend () -> Unit = remember(prefs) {
        {
            prefs.trialStart()
            accessTick++
        }
    }

    ScholarVoiceBody(
        orbState,
        statusText,
        language,
        userTranscription,
        scholarAnswer,
        isMuted,
        micGranted,
        micBlocked,
        userSpeaking,
        micLevel,
        access,
        freeLeft,
        liveFailure,
        hasUserKey,
        stopPlayback,
        toggleMute,
        togglePause,
        requestOrOpenSettings,
        saveVoiceKey,
        startTrial,
        onSignIn,
        onDismiss
    )
}
