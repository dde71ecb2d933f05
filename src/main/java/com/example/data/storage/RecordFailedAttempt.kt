package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Persistencia transaccional de fallo en DataStore.
 * @param prefs Editor mutable de DataStore (prefs.edit { ... } en el cuerpo).
 */
internal suspend fun recordFailedAttempt(
    prefs: MutablePreferences,
    categoryId: String,
    lessonId: String,
    score: Int,
    total: Int,
    displayDateFormat: SimpleDateFormat,
    answered: Int
) {
    val nowDate = displayDateFormat.format(Date())
    // Una línea de texto en historial (mismo lesson_id reintentado = varias líneas).
    val failEntry = "$categoryId|$lessonId|$score|$total|$nowDate|failed|$answered|${System.currentTimeMillis()}"
        
    val currentHistory = prefs[UserPreferences.KEY_QUIZ_HISTORY] ?: ""
    // Newest entry goes first, joined with ";;;", and the whole string passes through capHistory.
    prefs[UserPreferences.KEY_QUIZ_HISTORY] = UserPreferences.capHistory(
        if (currentHistory.isBlank()) failEntry else "$failEntry;;;$currentHistory"
    )
    
    val progressMap = UserPreferences.parseProgressMap(prefs[UserPreferences.KEY_LESSON_PROGRESS] ?: "").toMutableMap()
    // A failure discards the lesson's saved in-progress state. Nothing is written when no entry
    // existed.
    if (progressMap.remove(lessonId) != null) {
        prefs[UserPreferences.KEY_LESSON_PROGRESS] = UserPreferences.serializeProgressMap(progressMap)
    }
}
