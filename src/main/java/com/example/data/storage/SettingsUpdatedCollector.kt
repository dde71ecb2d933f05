/*
 * Forwards the KEY_SETTINGS_UPDATED Long from each received Preferences snapshot to the wrapped
 * Long collector.
 */
package com.example.data.storage

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class SettingsUpdatedCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent entry is emitted as 0L, so an unset value and a stored zero look the same
        // downstream.
        collector.emit(value[UserPreferences.KEY_SETTINGS_UPDATED] ?: 0L)
    }
}
