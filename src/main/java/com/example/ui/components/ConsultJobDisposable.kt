/*
 * Compose effect cleanup that cancels any consult job held in the shared state and then releases
 * the voice service.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.ai.GeminiRealisticVoiceService
import kotlinx.coroutines.Job

internal class ConsultJobDisposable(
    private val voiceService: GeminiRealisticVoiceService,
    private val consultJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null state means no consult is running, so nothing is cancelled.
        readConsultJob(consultJobState)?.cancel()
        voiceService.release()
    }
}
