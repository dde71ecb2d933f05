/*
 * Turns a Preferences flow into a String flow; each collect call subscribes to the source through
 * a new GeminiKeyCollector.
 */
package com.example.data.storage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class GeminiKeyFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(GeminiKeyCollector(collector))
    }
}
