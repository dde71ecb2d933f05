package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Trabaja sobre el [MutablePreferences] que recibe el bloque de edit (transacción atómica).
 * @param prefs Editor mutable de DataStore (prefs.edit { ... } en el cuerpo).
 */
internal suspend fun recordLessonCompleted(
    prefs: MutablePreferences,
    todayStr: String,
    dateFormat: SimpleDateFormat,
    lessonId: String,
    total: Int,
    score: Int,
    categoryName: String,
    nowDisplay: String
) {
        // 1. Actualizar racha diaria
        val lastDate = prefs[UserPreferences.KEY_LAST_PLAYED_DATE]
        val streak = prefs[UserPreferences.KEY_STREAK] ?: 0

        // The first completion ever starts the streak at 1. Completing again on the same day
        // changes neither streak nor date.
        if (lastDate == null) {
            prefs[UserPreferences.KEY_STREAK] = 1
            prefs[UserPreferences.KEY_LAST_PLAYED_DATE] = todayStr
        } else if (lastDate != todayStr) {
            val calToday = java.util.Calendar.getInstance()
            val calYesterday = Calendar.getInstance()
            // Retrocede un día para obtener la fecha de ayer.
            calYesterday.add(Calendar.DAY_OF_YEAR, -1)
            // Yesterday is checked by string equality, so the stored date must use the same format
            // as todayStr.
            val yesterdayStr = dateFormat.format(calYesterday.time)

            // A gap of two or more days resets the streak to 1. Playing on consecutive days adds
            // one.
            if (lastDate == yesterdayStr) {
                prefs[UserPreferences.KEY_STREAK] = streak + 1
            } else {
                prefs[UserPreferences.KEY_STREAK] = 1
            }
            prefs[UserPreferences.KEY_LAST_PLAYED_DATE] = todayStr
        }

        // 1b. Registrar qué lecciones se completaron y se iniciaron
        val completedSet = prefs[UserPreferences.KEY_COMPLETED_LESSONS]
            ?.split(",")?.filter { it.isNotBlank() }?.toMutableSet() ?: mutableSetOf()
        completedSet.add(lessonId)
        prefs[UserPreferences.KEY_COMPLETED_LESSONS] = completedSet.joinToString(",")

        val startedSet = prefs[UserPreferences.KEY_STARTED_LESSONS]
            ?.split(",")?.filter { it.isNotBlank() }?.toMutableSet() ?: mutableSetOf()
        // Marking the lesson as started too keeps every completed lesson in the started set.
        startedSet.add(lessonId)
        prefs[UserPreferences.KEY_STARTED_LESSONS] = startedSet.joinToString(",")

        // 1c. Limpiar progreso intermedio (no válido tras completar)
        val progMap = UserPreferences.parseProgressMap(prefs[UserPreferences.KEY_LESSON_PROGRESS] ?: "").toMutableMap()
        if (progMap.remove(lessonId) != null) {
            prefs[UserPreferences.KEY_LESSON_PROGRESS] = UserPreferences.serializeProgressMap(progMap)
        }

        // 2. Acumular progreso total
        val totalAnswered = (prefs[UserPreferences.KEY_TOTAL_ANSWERED] ?: 0) + total
        // Every completion adds again, including repeats: 20/15 plus a 10/7 lesson gives 30/22.
        val totalCorrect = (prefs[UserPreferences.KEY_TOTAL_CORRECT] ?: 0) + score
        
        prefs[UserPreferences.KEY_TOTAL_ANSWERED] = totalAnswered
        prefs[UserPreferences.KEY_TOTAL_CORRECT] = totalCorrect

        // 3. Añadir al historial (una entrada por completación; si repites la misma lección verás varias filas con fecha).
        val history = prefs[UserPreferences.KEY_QUIZ_HISTORY] ?: ""
        // Uses the same field layout as a failed entry, with "done" and total as the answered
        // count.
        val newEntry = "$categoryName|$lessonId|$score|$total|$nowDisplay|done|$total|${System.currentTimeMillis()}"
        prefs[UserPreferences.KEY_QUIZ_HISTORY] =
            UserPreferences.capHistory(if (history.isBlank()) newEntry else "$newEntry;;;$history")
}
