package com.example.ui.viewmodel

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.analytics.QuizAnalyticsService
import com.example.auth.AppSignature
import com.example.auth.FirebaseAuthManager
import com.example.data.storage.UserPreferences
import com.example.data.sync.FirestoreSyncRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuizViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = UserPreferences(application)
    val authManager = FirebaseAuthManager(application)
    val syncRepository = FirestoreSyncRepository()
    private val analytics = QuizAnalyticsService(application)
    private val _uiState = MutableStateFlow(QuizUiState())
    /**
     * tryEmit never suspends; with one buffer slot and no replay, a message is lost if no
     * collector is active or the slot is still full.
     */
    private val _authMessages = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val authMessages: SharedFlow<String> = _authMessages.asSharedFlow()

    /** Toggle recitation autoplay, play the matching cue and persist the new setting. */
    fun toggleAutoplayRecitation() {
        viewModelScope.launch {
            // Both this call and the one below negate the value as read before the new setting is
            // saved, so the cue and the stored value match.
            toggleCue(!autoplayRecitation.value)
            preferences.setAutoplayRecitation(!autoplayRecitation.value)
        }
    }

    /**
     * Launch the Google sign-in flow. On success we advance past onboarding;
     * on failure we surface a sign-in error message unless the user cancelled.
     * Optional [onComplete] receives `true` on success and `false` on failure.
     */
    fun signInWithGoogle(activity: Activity, onComplete: ((Boolean) -> Unit)? = null) {
        authManager.signInWithGoogle(activity, viewModelScope) { result, error ->
            if (result) {
                analytics.logAuthEvent("google", true)
                viewModelScope.launch { completeOnboarding() }
            } else {
                analytics.logAuthEvent("google", false)
                // Only this exact error text counts as a cancel, so no message is shown;
                // onComplete still gets false.
                if (error != "Sign-in cancelled") {
                    _authMessages.tryEmit(
                        AppSignature.describeSignInFailure(getApplication<Application>(), error)
                    )
                }
            }
            // Runs for success and failure alike, and may run before the launched
            // completeOnboarding has finished.
            onComplete?.invoke(result)
        }
    }

    /**
     * Claim a brand-new or changed username (first-time setup). Claims it through the sync
     * repository, saves it locally, pushes a sync and completes onboarding.
     * On failure, reports the error via [onResult].
     *
     * @param newName the desired username
     * @param onResult callback with (success, errorMessage)
     */
    fun claimUsername(newName: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val pref = authManager.profileState.value
            // A missing email is sent as an empty string.
            val email = pref.email.orEmpty()
            // Currently stored username, passed along as the previous one.
            val prevUsername = preferences.usernameFlow.first()

            val result = syncRepository.claimUsername(
                uid = pref.uid,
                newName = newName,
                email = email,
                displayName = pref.displayName,
                photoUrl = pref.photoUrl,
                previousUsername = prevUsername,
            )

            if (result.isFailure) {
                // Fallback text for a failure that carries no message.
                val error = result.exceptionOrNull()?.message ?: "Username is taken or unavailable"
                onResult(false, error)
                return@launch
            }

            // Success: save to local prefs, sync, and complete onboarding.
            preferences.setUsername(newName.trim())
            // Sync and onboarding happen only after the claim succeeds and the name is saved
            // locally.
            syncNow()
            completeOnboarding()
            onResult(true, null)
        }
    }

    /**
     * Cancel username selection and return to onboarding welcome screen.
     * Signs out the user and clears the local progress owner.
     */
    fun cancelUsernameSelection() {
        viewModelScope.launch {
            // Runs in a coroutine, so signOut and the screen change below can happen before the
            // owner is cleared.
            preferences.setProgressOwner("")
        }
        authManager.signOut()
        _uiState.update { it.copy(screen = AppScreen.Welcome) }
    }

    /**
     * Update an existing username (from Settings). Verifies uniqueness, saves it locally,
     * and pushes a sync. On failure, reports via [onResult].
     *
     * @param newName the desired new username
     * @param onResult callback with (success, errorMessage)
     */
    fun updateUsername(newName: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        viewModelScope.launch {
            val pref = authManager.profileState.value
            val email = pref.email.orEmpty()
            // Currently stored username, passed along as the previous one.
            val prevUsername = preferences.usernameFlow.first()

            // Same claim path as first-time setup, but success here does not complete onboarding.
            val result = syncRepository.claimUsername(
                uid = pref.uid,
                newName = newName,
                email = email,
                displayName = pref.displayName,
                photoUrl = pref.photoUrl,
                previousUsername = prevUsername,
            )

            if (result.isFailure) {
                val error = result.exceptionOrNull()?.message ?: "Username is taken or unavailable"
                // The callback is optional, so failures may go unreported.
                onResult?.invoke(false, error)
                return@launch
            }

            // Success: save to local prefs and sync.
            preferences.setUsername(newName.trim())
            syncNow()
            onResult?.invoke(true, null)
        }
    }

}
