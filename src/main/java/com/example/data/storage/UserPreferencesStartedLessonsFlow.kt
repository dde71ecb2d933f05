/*
 * Wraps a Preferences flow so that each collection emits started lesson sets, handing every
 * upstream snapshot to a new UserPreferencesStartedLessonsCollector.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Flow мапит Preferences → Set<String> started_lessons.
 */
class UserPreferencesStartedLessonsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Set<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>) {
        upstream.collect(UserPreferencesStartedLessonsCollector(collector))
    }
}
