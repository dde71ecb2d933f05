/*
 * Stops and releases the text-to-speech engine when the Compose effect is disposed.
 */
package com.example.ui.components

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

class TtsDisposableEffect(
    private val ttsInstance: Ref.ObjectRef<TextToSpeech?>
) : DisposableEffectResult {
    override fun dispose() {
        // The engine is read through a reference holder, so an instance assigned after setup is
        // still the one torn down.
        ttsInstance.element?.stop()
        ttsInstance.element?.shutdown()
    }
}
