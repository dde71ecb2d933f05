/*
 * Forwards the KEY_LAST_PLAYED_DATE string from each received Preferences snapshot to the wrapped
 * String collector.
 */
package com.example.data.storage

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class LastPlayedDateCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset date arrives downstream as an empty string, so callers must handle that case
        // themselves.
        collector.emit(value[UserPreferences.KEY_LAST_PLAYED_DATE] ?: "")
    }
}
