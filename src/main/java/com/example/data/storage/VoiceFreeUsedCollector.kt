/*
 * Forwards the KEY_VOICE_FREE_USED Int from each received Preferences snapshot to the wrapped Int
 * collector.
 */
package com.example.data.storage

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class VoiceFreeUsedCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent entry counts as 0, so an unset value and a stored zero look the same
        // downstream.
        collector.emit(value[UserPreferences.KEY_VOICE_FREE_USED] ?: 0)
    }
}
