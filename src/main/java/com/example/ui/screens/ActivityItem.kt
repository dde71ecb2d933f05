/*
 * One past quiz attempt for the history list; category and lesson stay null when stored ids match
 * no given category.
 */
package com.example.ui.screens

import com.example.data.model.QuizCategory
import com.example.data.model.QuizLesson

data class ActivityItem(
    val category: QuizCategory?,
    val lesson: QuizLesson?,
    val kind: ActivityKind,
    val score: Int,
    val answered: Int,
    val total: Int,
    val dateString: String,
    val timestamp: Long
)
