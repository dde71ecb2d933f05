/*
 * Turns live voice session callbacks into writes on the Compose state that drives the orb screen.
 * Session states set the orb state and the user-speaking flag, user and model text go to showUser
 * and showModel with the chosen language, and mic levels are forwarded as they come. Readiness and
 * failure settle the free-call quota: Free access is committed on ready or refunded on failure,
 * and the remaining count is then re-read on the given scope. A failure also records its kind and
 * raises the failed flag.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.ai.GeminiLiveSession
import com.example.ai.LiveFailure
import com.example.ai.LiveVoiceScholarResult
import com.example.ai.VoiceAccess
import com.example.ai.VoiceQuota
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Wires Gemini Live callbacks into the orb UI. */
internal class LiveSessionListener(
    private val userSpeaking: MutableState<Boolean>,
    private val orbState: MutableState<LiveOrbState>,
    private val rawUserText: MutableState<String>,
    private val fixedUser: MutableState<Pair<String, String>>,
    private val language: String,
    private val userTranscription: MutableState<String>,
    private val rawModelText: MutableState<String>,
    private val fixedModel: MutableState<Pair<String, String>>,
    private val scholarAnswer: MutableState<LiveVoiceScholarResult?>,
    private val micLevel: MutableState<Float>,
    private val current: VoiceAccess,
    private val scope: CoroutineScope,
    private val quota: VoiceQuota,
    private val freeLeft: MutableIntState,
    private val liveFailure: MutableState<LiveFailure?>,
    private val liveFailed: MutableState<Boolean>
) : GeminiLiveSession.Listener {
    override fun onState(state: GeminiLiveSession.State) {
        // userSpeaking is true only while HEARING, though LISTENING and HEARING show the same orb
        // state.
        writeUserSpeaking(userSpeaking, state == GeminiLiveSession.State.HEARING)
        // A paused orb stays paused while the session listens.
        val mapped = when (state) {
            GeminiLiveSession.State.CONNECTING -> LiveOrbState.THINKING
            GeminiLiveSession.State.LISTENING, GeminiLiveSession.State.HEARING ->
                if (readOrbState(orbState) == LiveOrbState.PAUSED) LiveOrbState.PAUSED else LiveOrbState.LISTENING
            GeminiLiveSession.State.THINKING -> LiveOrbState.THINKING
            GeminiLiveSession.State.SPEAKING -> LiveOrbState.SPEAKING
        }
        writeOrbState(orbState, mapped)
    }

    override fun onUserText(text: String) {
        showUser(rawUserText, fixedUser, language, userTranscription, text)
    }

    override fun onModelText(text: String) {
        showModel(rawModelText, fixedModel, language, scholarAnswer, text)
    }

    override fun onLevel(level: Float) {
        writeMicLevel(micLevel, level)
    }

    /**
     * For any access other than Free the cast yields null, so nothing is committed, but the count
     * is still refreshed.
     */
    override fun onReady(model: String) {
        // The session is up — commit the free call.
        (current as? VoiceAccess.Free)?.commit()
        // The count is read inside a launched coroutine, so freeLeft changes only after this
        // callback returns.
        scope.launch { writeFreeLeft(freeLeft, quota.remaining()) }
    }

    override fun onFailed(kind: LiveFailure, reason: String) {
        // The session failed — give the user their free call back.
        scope.launch {
            (current as? VoiceAccess.Free)?.refund()
            writeFreeLeft(freeLeft, quota.remaining())
        }
        // These writes happen at once, before the launched refund and count refresh run.
        writeLiveFailure(liveFailure, kind)
        writeLiveFailed(liveFailed, true)
    }
}
