/*
 * Removes a fixed list of account-scoped keys during an edit. Keys outside the list, such as
 * theme, language and the AI key, stay in place.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

/** Wipe everything that is scoped to the current account. */
internal fun MutablePreferences.clearAccountData() {
    // Gender and the sync hash are removed too, so a new account starts without them.
    listOf(
        UserPreferences.KEY_USERNAME,
        UserPreferences.KEY_COMPLETED_LESSONS,
        UserPreferences.KEY_STARTED_LESSONS,
        UserPreferences.KEY_LESSON_PROGRESS,
        UserPreferences.KEY_QUIZ_HISTORY,
        UserPreferences.KEY_STREAK,
        UserPreferences.KEY_LAST_PLAYED_DATE,
        UserPreferences.KEY_TOTAL_ANSWERED,
        UserPreferences.KEY_TOTAL_CORRECT,
        UserPreferences.KEY_PROGRESS_OWNER,
        UserPreferences.KEY_GENDER,
        UserPreferences.KEY_SYNC_HASH,
        UserPreferences.KEY_LEGACY_HISTORY_TS
    ).forEach { remove(it) }
}
