package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A single multiple-choice answer option.
 *
 * [id] identifies the option.
 *
 * [text] is keyed by language code.
 */
@JsonClass(generateAdapter = true)
data class QuizOption(
    @Json(name = "id") val id: String,
    @Json(name = "text") val text: Map<String, String>
) {
    /** Text for the requested language, falling back to English, then empty. */
    fun localizedText(lang: String): String =
        text[lang] ?: text["en"] ?: ""
}
