package com.example.data.storage

import androidx.datastore.preferences.core.edit

/**
 * Saves progress for a single lesson and adds the lesson to the set of
 * started lessons. Progress without an update time gets the current time.
 */
suspend fun UserPreferences.saveLessonProgress(progress: LessonProgress) {
    context.userDataStore.edit { prefs ->
        val started = prefs[UserPreferences.KEY_STARTED_LESSONS]?.split(",")?.filter { it.isNotBlank() }?.toMutableSet()
            ?: mutableSetOf()
        // The started set and progress map change in one edit, so both are written together.
        started.add(progress.lessonId)
        prefs[UserPreferences.KEY_STARTED_LESSONS] = started.joinToString(",")

        val current = UserPreferences.parseProgressMap(prefs[UserPreferences.KEY_LESSON_PROGRESS] ?: "")
        val updated = current.toMutableMap()
        // An updatedAt of zero or less counts as unset and gets the current time.
        updated[progress.lessonId] = if (progress.updatedAt > 0) progress else progress.copy(updatedAt = System.currentTimeMillis())
        prefs[UserPreferences.KEY_LESSON_PROGRESS] = UserPreferences.serializeProgressMap(updated)
    }
}
