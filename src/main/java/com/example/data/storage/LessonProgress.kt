package com.example.data.storage

/**
 * Data class untuk representasi progress pada lesson.
 */
data class LessonProgress(
    val lessonId: String,
    val questionIndex: Int,
    val score: Int,
    val heartsRemaining: Int,
    val maxHearts: Int,
    val updatedAt: Long = 0L
)
