/*
 * Exposes the stored music setting as a Boolean flow; each preferences snapshot from source
 * becomes exactly one emitted value.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MusicEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect starts a new collection of source, wrapped by the adapter that maps
        // snapshots to flags.
        source.collect(MusicEnabledFlowCollector(collector))
    }
}
