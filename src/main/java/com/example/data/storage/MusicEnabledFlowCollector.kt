/*
 * Forwards the music flag of each incoming preferences snapshot to the wrapped Boolean collector.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class MusicEnabledFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits true, so music counts as enabled until a value is saved.
        collector.emit(value[UserPreferences.KEY_MUSIC_ENABLED] ?: true)
    }
}
