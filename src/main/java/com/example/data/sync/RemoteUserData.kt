package com.example.data.sync

import com.example.data.storage.LessonProgress

/**
 * Snapshot of user-scoped learning data as stored remotely.
 */
data class RemoteUserData(
    val streak: Int,
    val totalAnswered: Int,
    val totalCorrect: Int,
    val lastPlayedDate: String,
    val completedLessons: Set<String>,
    val startedLessons: Set<String>,
    val username: String = "",
    val email: String = "",
    val googleDisplayName: String = "",
    val photoUrl: String? = null,
    val lessonProgress: Map<String, LessonProgress> = emptyMap(),
    val history: List<String> = emptyList(),
    val gender: String = "",
    /** Settings bundle; null when absent. */
    val settings: SyncedSettings? = null,
    val schemaVersion: Int = 0,
    val voiceFreeUsed: Int = 0,
    /** The user's AI API key, encrypted with [KeyVault]. Empty when unset. */
    val aiKey: String = "",
) {
    /** Shows only the username so other fields stay out of logs. */
    override fun toString(): String = "RemoteUserData(username=$username, ...)"
}
