package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Holds the source text and translations attached to a question.
 */
@JsonClass(generateAdapter = true)
data class QuestionSource(
    @Json(name = "type") val type: String? = null,
    @Json(name = "surah") val surah: Int? = null,
    @Json(name = "ayah") val ayah: Int? = null,
    @Json(name = "surah_name_ar") val surahNameAr: String? = null,
    @Json(name = "surah_name_en") val surahNameEn: String? = null,
    @Json(name = "reference") val reference: String? = null,
    @Json(name = "arabic") val arabic: String? = null,

    // Translations per language.
    @Json(name = "translation_ur") val translationUr: String? = null,
    @Json(name = "translation_en") val translationEn: String? = null,
    @Json(name = "translation_hi") val translationHi: String? = null,
    // Attribution for each translation (optional).
    @Json(name = "translation_ur_by") val translationUrBy: String? = null,
    @Json(name = "translation_en_by") val translationEnBy: String? = null,
    @Json(name = "translation_hi_by") val translationHiBy: String? = null,

    @Json(name = "collection") val collection: String? = null,
    @Json(name = "number") val number: Int? = null
) {
    /**
     * Returns the non-blank translation for the given language, falling back to Urdu.
     */
    fun localizedTranslation(lang: String): String? =
        when (lang) {
            "en" -> translationEn
            "hi" -> translationHi
            else -> translationUr
        }?.takeIf { it.isNotBlank() } ?: translationUr?.takeIf { it.isNotBlank() }

    /**
     * Returns the translation attribution for the given language when that translation is present,
     * otherwise the Urdu attribution.
     */
    fun localizedTranslationBy(lang: String): String? =
        when (lang) {
            "en" -> translationEn?.takeIf { it.isNotBlank() }?.let { translationEnBy } ?: translationUrBy
            "hi" -> translationHi?.takeIf { it.isNotBlank() }?.let { translationHiBy } ?: translationUrBy
            else -> translationUrBy
        }
}
