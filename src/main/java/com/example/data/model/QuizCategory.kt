/*
 * Models one quiz category: an id, names keyed by language code, and its lessons (empty when
 * absent).
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QuizCategory(
    @Json(name = "id") val id: String,
    @Json(name = "name") val name: Map<String, String>,
    @Json(name = "lessons") val lessons: List<QuizLesson> = emptyList()
) {
    /**
     * Tries lang, then "en", and returns an empty string when neither key is present.
     */
    fun localizedName(lang: String): String {
        return name[lang] ?: name["en"] ?: ""
    }
}
