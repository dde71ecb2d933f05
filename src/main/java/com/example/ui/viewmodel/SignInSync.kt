/*
 * Runs the post-sign-in sync: it pulls the account's remote data, lets ProgressOwnership decide
 * whether to keep local progress, merges remote fields into preferences and pushes the result. It
 * then routes to username choice if no name exists, or else saves the name, pushes again and
 * finishes onboarding.
 */
package com.example.ui.viewmodel

import com.example.auth.UserProfile
import com.example.data.sync.LocalDataDecision
import com.example.data.sync.ProgressOwnership
import com.example.data.sync.PullResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

// Pulls the account's remote data after sign-in, reconciles it with local progress and pushes the result.
internal suspend fun QuizViewModel.completeSignInSync() {
    // This cast assumes profileState already holds a UserProfile; any other state throws.
    val uid = (authManager.profileState.value as UserProfile).uid
    val result = syncRepository.pullRemote(uid)
    val remote = (result as? PullResult.Found)?.data
    if (result is PullResult.Error) {
        _authMessages.tryEmit(
            "Signed in, but your saved progress could not be loaded yet. It will sync automatically when the connection is back."
        )
    } else {
        // This is recorded for any non-error result, including when no remote data was found.
        pulledUid = uid
    }
    val decision = ProgressOwnership.decide(
        preferences.progressOwner(), preferences.usernameFlow.first(), uid, remote?.username.orEmpty()
    )
    if (decision == LocalDataDecision.DISCARD_LOCAL) preferences.clearAccountData()
    // The owner is set only after the decision, so the decision compares against the previous
    // owner.
    preferences.setProgressOwner(uid)
    if (remote != null) {
        preferences.mergeRemoteProgress(
            remote.streak, remote.totalAnswered, remote.totalCorrect,
            remote.lastPlayedDate, remote.completedLessons, remote.startedLessons,
            remote.username
        )
        preferences.mergeLessonProgress(remote.lessonProgress)
        preferences.mergeHistory(remote.history)
        preferences.mergeVoiceFreeUsed(remote.voiceFreeUsed)
        preferences.applyRemoteSettings(remote.settings, remote.gender, remote.aiKey)
    }
    pushProgress()
    // A non-blank local username wins over the remote one.
    val username = preferences.usernameFlow.first().ifBlank { remote?.username.orEmpty() }
    if (username.isBlank()) {
        _uiState.update { it.copy(currentScreen = AppScreen.ChooseUsername) }
        return
    }
    preferences.setUsername(username)
    // The second push carries the username saved just above.
    pushProgress()
    if (_uiState.value.currentScreen == AppScreen.Welcome) completeOnboarding()
}
