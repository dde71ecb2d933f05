/*
 * Forwards the KEY_USER_GEMINI_KEY string from each received Preferences snapshot to the wrapped
 * String collector.
 */
package com.example.data.storage

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class GeminiKeyCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing entry is sent as an empty string, so downstream receives a non-null value on
        // every snapshot.
        collector.emit(value[UserPreferences.KEY_USER_GEMINI_KEY] ?: "")
    }
}
