package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.sync.SyncMerge

/**
 * Fusión del progreso remoto con el local. La racha se combina con SyncMerge.
 * @param prefs Editor mutable de DataStore (prefs.edit { ... } en el cuerpo).
 */
internal suspend fun mergeRemoteProgress(
    prefs: MutablePreferences,
    remoteUsername: String,
    remoteStreak: Int,
    remoteLastPlayedDate: String,
    remoteCompletedLessons: Set<String>,
    remoteStartedLessons: Set<String>,
    remoteTotalAnswered: Int,
    remoteTotalCorrect: Int
) {
    // 1. Username — el remoto solo se usa si no hay nombre local.
    if (remoteUsername.isNotBlank() && prefs[UserPreferences.KEY_USERNAME].orEmpty().isBlank()) {
        // A non-blank local name always wins, and a blank remote name never overwrites anything.
        prefs[UserPreferences.KEY_USERNAME] = remoteUsername
    }

    // 2. Racha recalculada con SyncMerge
    val mergedStreak = SyncMerge.mergeStreak(
        prefs[UserPreferences.KEY_STREAK] ?: 1,
        prefs[UserPreferences.KEY_LAST_PLAYED_DATE] ?: "",
        remoteStreak,
        remoteLastPlayedDate
    )
    // Only a non-blank merged date replaces the stored one, so an empty result never clears the
    // last played date.
    prefs[UserPreferences.KEY_STREAK] = mergedStreak.first
    if (mergedStreak.second.isNotBlank()) {
        prefs[UserPreferences.KEY_LAST_PLAYED_DATE] = mergedStreak.second
    }

    // 3. Unión de lecciones completadas
    val localCompleted = prefs[UserPreferences.KEY_COMPLETED_LESSONS]
        ?.split(",")
        ?.filter { it.isNotBlank() }
        ?.toMutableSet() ?: mutableSetOf()
    // Set union means a merge never removes a lesson and duplicates collapse: local "a,b" plus
    // remote {b,c} gives "a,b,c".
    localCompleted.addAll(remoteCompletedLessons)
    prefs[UserPreferences.KEY_COMPLETED_LESSONS] = localCompleted.joinToString(",")

    // 4. Unión de lecciones iniciadas
    val localStarted = prefs[UserPreferences.KEY_STARTED_LESSONS]
        ?.split(",")
        ?.filter { it.isNotBlank() }
        ?.toMutableSet() ?: mutableSetOf()
    localStarted.addAll(remoteStartedLessons)
    prefs[UserPreferences.KEY_STARTED_LESSONS] = localStarted.joinToString(",")

    // 5. Progreso total: se conserva el mayor valor
    val localAnswered = prefs[UserPreferences.KEY_TOTAL_ANSWERED] ?: 0
    val localCorrect = prefs[UserPreferences.KEY_TOTAL_CORRECT] ?: 0

    // Answered and correct take their maxima separately: local 10/8 and remote 12/5 store 12/8.
    if (remoteTotalAnswered > localAnswered) {
        prefs[UserPreferences.KEY_TOTAL_ANSWERED] = remoteTotalAnswered
    }
    if (remoteTotalCorrect > localCorrect) {
        prefs[UserPreferences.KEY_TOTAL_CORRECT] = remoteTotalCorrect
    }
}
