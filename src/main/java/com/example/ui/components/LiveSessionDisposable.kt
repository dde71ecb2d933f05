/*
 * Effect cleanup for a live session. The reference cell holds the session this effect opened,
 * while the shared Compose state may already point to a newer session.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.ai.GeminiLiveSession
import kotlin.jvm.internal.Ref

internal class LiveSessionDisposable(
    private val sessionRef: Ref.ObjectRef<GeminiLiveSession?>,
    private val liveSession: MutableState<GeminiLiveSession?>,
) : DisposableEffectResult {
    override fun dispose() {
        // This effect's own session is closed whether or not the shared state still refers to it.
        sessionRef.element?.close()
        // Only clear the shared state if it still holds this session.
        if (readLiveSession(liveSession) === sessionRef.element) {
            writeLiveSession(liveSession, null)
        }
    }
}
