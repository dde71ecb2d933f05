package com.example.data.storage

import androidx.datastore.preferences.core.edit

/** Adds the lesson to the comma-separated set of started lessons. */
suspend fun UserPreferences.recordLessonStarted(lessonId: String) {
    context.userDataStore.edit { prefs ->
        val current = prefs[UserPreferences.KEY_STARTED_LESSONS]?.split(",")?.filter { it.isNotBlank() }?.toMutableSet()
            ?: mutableSetOf()
        // Blank pieces from empty storage or stray commas are dropped, and the set keeps each id
        // once.
        current.add(lessonId)
        prefs[UserPreferences.KEY_STARTED_LESSONS] = current.joinToString(",")
    }
}
