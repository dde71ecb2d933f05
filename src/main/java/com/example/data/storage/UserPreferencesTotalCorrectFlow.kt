/*
 * Maps a Preferences flow to total correct counts: collecting it collects upstream once and
 * converts every snapshot via UserPreferencesTotalCorrectCollector.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Flow мапит Preferences → Int total_correct.
 */
class UserPreferencesTotalCorrectFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        upstream.collect(UserPreferencesTotalCorrectCollector(collector))
    }
}
