/*
 * Turns a Preferences flow into an Int flow; each collect call subscribes to the source through a
 * new VoiceFreeUsedCollector, one emission per snapshot.
 */
package com.example.data.storage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class VoiceFreeUsedFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(VoiceFreeUsedCollector(collector))
    }
}
