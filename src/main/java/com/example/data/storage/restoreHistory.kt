package com.example.data.storage

import androidx.datastore.preferences.core.edit

suspend fun UserPreferences.restoreHistory(entries: List<String>) {
    context.userDataStore.edit {
        // Overwrites the stored history; entries must not contain the ";;;" separator.
        it[UserPreferences.KEY_QUIZ_HISTORY] = entries.joinToString(";;;")
    }
}
