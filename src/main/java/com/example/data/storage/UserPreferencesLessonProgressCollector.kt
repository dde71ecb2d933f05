/*
 * Turns each Preferences snapshot from upstream into a lesson progress map by reading the stored
 * progress text and passing it to UserPreferences.parseProgressMap, with empty text when the key
 * is absent.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences

class UserPreferencesLessonProgressCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Map<String, LessonProgress>>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[UserPreferences.KEY_LESSON_PROGRESS] ?: ""
        downstream.emit(UserPreferences.parseProgressMap(raw))
    }
}
