/*
 * Holds one quiz question as read from JSON, with per-language question and explanation text, its
 * options, and the answer given both as an option id and as an index. Difficulty, explanation and
 * sources may be left out of the input.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QuizQuestion(
    @Json(name = "q_id") val qId: String,
    /** Difficulty level, "basic" when absent. */
    @Json(name = "difficulty") val difficulty: String? = "basic",
    @Json(name = "question") val question: Map<String, String>,
    @Json(name = "options") val options: List<QuizOption>,
    /** Identity of the correct option. */
    @Json(name = "correct_option_id") val correctOptionId: String,
    /** Index of the correct option. */
    @Json(name = "correct_index") val correctIndex: Int,
    @Json(name = "explanation") val explanation: Map<String, String>? = null,
    @Json(name = "sources") val sources: List<QuestionSource>? = null
) {
    fun localizedQuestion(lang: String): String =
        question[lang] ?: question["en"] ?: ""

    /**
     * Returns empty when explanation is null or has neither the requested language nor "en".
     */
    fun localizedExplanation(lang: String): String =
        explanation?.get(lang) ?: explanation?.get("en") ?: ""
}
