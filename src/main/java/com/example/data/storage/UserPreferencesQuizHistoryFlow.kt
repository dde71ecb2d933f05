/*
 * Exposes quiz history text as a flow: collecting it collects upstream through a new
 * UserPreferencesQuizHistoryCollector, so values arrive in upstream order, without buffering.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Flow мапит Preferences → String quiz_history.
 */
class UserPreferencesQuizHistoryFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(UserPreferencesQuizHistoryCollector(collector))
    }
}
