/*
 * Merges remote lesson progress with the local progress and the set of completed lessons, then
 * writes the serialized result back.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.sync.SyncMerge

/** Merge remote lesson progress into the stored progress, given the completed lessons. */
internal fun MutablePreferences.mergeLessonProgress(remote: Map<String, LessonProgress>) {
    val local = UserPreferences.parseProgressMap(this[UserPreferences.KEY_LESSON_PROGRESS] ?: "")
    // Completed ids are split on commas with blanks dropped, so an absent key gives an empty set.
    val completed = (this[UserPreferences.KEY_COMPLETED_LESSONS] ?: "")
        .split(",").filter { it.isNotBlank() }.toSet()
    // The key is rewritten on every call, even when the merge changes nothing.
    this[UserPreferences.KEY_LESSON_PROGRESS] =
        UserPreferences.serializeProgressMap(SyncMerge.mergeProgress(local, remote, completed))
}
