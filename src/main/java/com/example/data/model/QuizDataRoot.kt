/*
 * Top-level quiz document: a list of categories, empty when the key is absent.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QuizDataRoot(
    @Json(name = "categories") val categories: List<QuizCategory> = emptyList()
)
