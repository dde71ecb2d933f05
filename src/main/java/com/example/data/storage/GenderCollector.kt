/*
 * Forwards the KEY_GENDER string from each received Preferences snapshot to the wrapped String
 * collector.
 */
package com.example.data.storage

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class GenderCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When no gender is stored, an empty string is emitted rather than skipping that snapshot.
        collector.emit(value[UserPreferences.KEY_GENDER] ?: "")
    }
}
