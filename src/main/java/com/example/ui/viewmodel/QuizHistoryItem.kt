/*
 * Holds one lesson's score out of total, with the date as text.
 */
package com.example.ui.viewmodel

data class QuizHistoryItem(
    val categoryName: String,
    val lessonId: String,
    val score: Int,
    val total: Int,
    val dateString: String
)
