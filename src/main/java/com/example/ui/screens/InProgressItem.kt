/*
 * Bundles a lesson and its category with answered-of-total progress, remaining-of-max hearts and
 * an update time.
 */
package com.example.ui.screens

import com.example.data.model.QuizCategory
import com.example.data.model.QuizLesson

data class InProgressItem(
    val category: QuizCategory,
    val lesson: QuizLesson,
    val answered: Int,
    val total: Int,
    val heartsRemaining: Int,
    val maxHearts: Int,
    val updatedAt: Long
)
