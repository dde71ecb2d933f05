/*
 * Effect cleanup for a speech recognizer. The reference cell holds the instance this effect
 * created, while the Compose state is shared and may already hold a newer one.
 */
package com.example.ui.components

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class InAppRecognizerDisposable(
    private val recognizerRef: Ref.ObjectRef<SpeechRecognizer?>,
    private val inAppRecognizerState: MutableState<SpeechRecognizer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null element means no recognizer was created, so nothing is destroyed.
        recognizerRef.element?.destroy()
        // Only clear the shared state if it still holds this recognizer.
        if (readInAppRecognizer(inAppRecognizerState) === recognizerRef.element) {
            writeInAppRecognizer(inAppRecognizerState, null)
        }
    }
}
