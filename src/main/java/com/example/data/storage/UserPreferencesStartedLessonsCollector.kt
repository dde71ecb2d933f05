/*
 * Converts each Preferences snapshot into the set of started lesson ids, which are stored as
 * comma-separated text.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences

class UserPreferencesStartedLessonsCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Set<String>>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val str = value[UserPreferences.KEY_STARTED_LESSONS] ?: ""
        // Blank text gives an empty set rather than a set holding one empty id, and "a,b,a"
        // becomes {a, b}.
        downstream.emit(
            if (str.isBlank()) emptySet()
            else str.split(",").toSet()
        )
    }
}
