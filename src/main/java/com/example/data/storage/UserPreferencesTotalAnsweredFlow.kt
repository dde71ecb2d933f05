/*
 * Turns a Preferences flow into a flow of total answered counts, and each collect starts its own
 * upstream collection through UserPreferencesTotalAnsweredCollector.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Flow мапит Preferences → Int total_answered.
 */
class UserPreferencesTotalAnsweredFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        upstream.collect(UserPreferencesTotalAnsweredCollector(collector))
    }
}
