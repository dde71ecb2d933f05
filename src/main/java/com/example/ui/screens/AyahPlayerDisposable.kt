package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.audio.AyahAudioPlayer

private class AyahPlayerDisposable(private val ayahPlayer: AyahAudioPlayer) : DisposableEffectResult {
    /**
     * Stops playback when the effect leaves composition or its keys change.
     */
    override fun dispose() = ayahPlayer.stop()
}
