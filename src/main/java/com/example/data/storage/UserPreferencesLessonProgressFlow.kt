/*
 * Adapts a Preferences flow into a flow of lesson progress maps: every collect subscribes to
 * upstream anew and passes each snapshot through a fresh UserPreferencesLessonProgressCollector.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Flow мапит Preferences → Map<String, LessonProgress>.
 */
class UserPreferencesLessonProgressFlow(
    private val upstream: Flow<Preferences>
) : Flow<Map<String, LessonProgress>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, LessonProgress>>) {
        upstream.collect(UserPreferencesLessonProgressCollector(collector))
    }
}
