/*
 * Pairs a quiz category with a lesson, carrying no progress or hearts data.
 */
package com.example.ui.screens

import com.example.data.model.QuizCategory
import com.example.data.model.QuizLesson

data class OpenedItem(
    val category: QuizCategory,
    val lesson: QuizLesson
)
