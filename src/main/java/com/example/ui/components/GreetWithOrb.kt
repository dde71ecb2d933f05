package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.ai.GeminiLiveSession
import com.example.ai.GeminiRealisticVoiceService
import kotlin.jvm.internal.Ref

/**
 * Plays the greeting: the orb shows speaking while it plays, then the mic hold
 * is released and a still-speaking orb returns to listening.
 */
internal suspend fun greetWithOrb(
    service: GeminiRealisticVoiceService,
    language: String,
    orbState: MutableState<LiveOrbState>,
    session: Ref.ObjectRef<GeminiLiveSession>
) {
    // The first callback runs when the greeting starts playing; the second runs when it ends.
    service.greet(
        language,
        { writeOrbState(orbState, LiveOrbState.SPEAKING) },
        {
            // The mic hold is released whatever state the orb is in.
            session.element.holdMic = false
            // Only a still-speaking orb moves on, so a state set during playback, such as paused,
            // is kept.
            if (readOrbState(orbState) == LiveOrbState.SPEAKING) writeOrbState(orbState, LiveOrbState.LISTENING)
        }
    )
}
