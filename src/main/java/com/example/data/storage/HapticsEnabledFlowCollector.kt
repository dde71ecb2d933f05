/*
 * Forwards the haptics flag of each incoming preferences snapshot to the wrapped Boolean
 * collector.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class HapticsEnabledFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits true, so haptics count as enabled until a value is saved.
        collector.emit(value[UserPreferences.KEY_HAPTICS_ENABLED] ?: true)
    }
}
