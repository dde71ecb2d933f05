/*
 * Turns a Preferences flow into a Long flow; each collect call subscribes to the source through a
 * new SettingsUpdatedCollector, one emission per snapshot.
 */
package com.example.data.storage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class SettingsUpdatedFlow(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(SettingsUpdatedCollector(collector))
    }
}
