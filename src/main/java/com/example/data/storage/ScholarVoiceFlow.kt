/*
 * Exposes the stored scholar voice name as a String flow; each preferences snapshot from source
 * becomes one emitted name.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScholarVoiceFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Every collect starts a new collection of source, wrapped by the adapter that extracts
        // the voice name.
        source.collect(ScholarVoiceFlowCollector(collector))
    }
}
