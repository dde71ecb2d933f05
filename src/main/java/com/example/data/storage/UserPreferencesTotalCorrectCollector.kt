/*
 * Emits the stored total correct count for each Preferences snapshot, or zero while the key is
 * unset.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences

class UserPreferencesTotalCorrectCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Int>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferences.KEY_TOTAL_CORRECT] ?: 0)
    }
}
