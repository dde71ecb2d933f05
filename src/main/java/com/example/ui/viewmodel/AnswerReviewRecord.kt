/*
 * Pairs one quiz question with the chosen option and whether it was correct.
 */
package com.example.ui.viewmodel

import com.example.data.model.QuizQuestion

data class AnswerReviewRecord(
    val question: QuizQuestion,
    val selectedOptionId: String,
    val isCorrect: Boolean,
    val questionNumber: Int = 0
)
