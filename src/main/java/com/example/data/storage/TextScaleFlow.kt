/*
 * Exposes the stored text scale as a Float flow; each preferences snapshot from source becomes one
 * emitted scale.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TextScaleFlow(private val source: Flow<Preferences>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        // Every collect starts a new collection of source, wrapped by the adapter that reads and
        // clamps the scale.
        source.collect(TextScaleFlowCollector(collector))
    }
}
