/*
 * Models one lesson: its lesson_id, titles keyed by language code, and its questions (empty when
 * absent).
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QuizLesson(
    @Json(name = "lesson_id") val lessonId: String,
    @Json(name = "title") val title: Map<String, String>,
    @Json(name = "questions") val questions: List<QuizQuestion> = emptyList()
) {
    /**
     * Falls back from lang to "en", then to an empty string.
     */
    fun localizedTitle(lang: String): String {
        return title[lang] ?: title["en"] ?: ""
    }
}
