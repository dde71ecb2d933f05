/*
 * Forwards a bounded text scale from each preferences snapshot to the wrapped Float collector.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TextScaleFlowCollector(private val collector: FlowCollector<Float>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key defaults to 1.0 before clamping; a stored value above MAX_TEXT_SCALE emits
        // MAX_TEXT_SCALE, and coerceIn throws if MIN exceeds MAX.
        collector.emit((value[UserPreferences.KEY_TEXT_SCALE] ?: 1.0f).coerceIn(UserPreferences.MIN_TEXT_SCALE, UserPreferences.MAX_TEXT_SCALE))
    }
}
