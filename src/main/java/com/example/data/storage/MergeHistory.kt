/*
 * Splits the stored quiz history on ";;;", merges it with the remote entries and stores the result
 * joined the same way.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.sync.SyncMerge

/** Merge remote quiz history into the stored history. */
internal fun MutablePreferences.mergeHistory(remote: List<String>) {
    // Blank pieces are dropped, so an empty store yields an empty list rather than one empty
    // entry.
    val local = (this[UserPreferences.KEY_QUIZ_HISTORY] ?: "")
        .split(";;;").filter { it.isNotBlank() }
    this[UserPreferences.KEY_QUIZ_HISTORY] =
        SyncMerge.mergeHistory(local, remote).joinToString(";;;")
}
