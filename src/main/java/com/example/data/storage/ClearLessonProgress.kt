/*
 * Parses the stored progress map, removes one lesson and writes the map back.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Wipe one lesson's progress. */
internal fun MutablePreferences.clearLessonProgress(lessonId: String) {
    val current = UserPreferences.parseProgressMap(this[UserPreferences.KEY_LESSON_PROGRESS] ?: "")
        .toMutableMap()
    // An unknown lessonId leaves the stored string untouched.
    if (current.remove(lessonId) != null) {
        this[UserPreferences.KEY_LESSON_PROGRESS] = UserPreferences.serializeProgressMap(current)
    }
}
