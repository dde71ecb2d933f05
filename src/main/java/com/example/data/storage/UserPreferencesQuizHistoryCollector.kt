/*
 * Forwards the stored quiz history text from each Preferences snapshot downstream, sending an
 * empty string when the key is absent.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.Preferences

class UserPreferencesQuizHistoryCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferences.KEY_QUIZ_HISTORY] ?: "")
    }
}
