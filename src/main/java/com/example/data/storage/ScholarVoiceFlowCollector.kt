/*
 * Forwards the saved scholar voice of each preferences snapshot to the wrapped String collector.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences

import com.example.ai.LiveProtocol

import kotlinx.coroutines.flow.FlowCollector

class ScholarVoiceFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no saved voice, the first entry of LiveProtocol.VOICES is emitted; first() throws
        // if that collection is empty.
        collector.emit(value[UserPreferences.KEY_SCHOLAR_VOICE] ?: LiveProtocol.VOICES.first())
    }
}
