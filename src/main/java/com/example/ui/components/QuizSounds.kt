package com.example.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import com.example.audio.QuizSoundManager
import com.example.audio.SfxCue

/** The app's sound manager, provided once at the root of the UI. */
val LocalQuizSounds = staticCompositionLocalOf<QuizSoundManager> { error("No QuizSoundManager provided") }

/** A click cue on every press inside this element; the press itself goes on to its target. */
fun Modifier.tapClickSound(sounds: QuizSoundManager?): Modifier =
    if (sounds == null) this else pointerInput(sounds) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            sounds.playCue(SfxCue.POP)
        }
    }
