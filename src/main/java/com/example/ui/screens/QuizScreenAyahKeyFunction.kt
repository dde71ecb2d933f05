package com.example.ui.screens

import com.example.audio.AyahAudioPlayer
import com.example.data.model.QuestionSource

/** Référence de fonction vers [AyahAudioPlayer.keyOf]. */
private class QuizScreenAyahKeyFunction(private val receiver: AyahAudioPlayer) : (QuestionSource) -> String {
    /**
     * Always calls keyOf on the player passed at construction.
     */
    override fun invoke(question: QuestionSource): String = receiver.keyOf(question)
}
