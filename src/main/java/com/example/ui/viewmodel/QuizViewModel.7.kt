package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ai.LiveWarmup
import com.example.ai.VoiceKeys
import com.example.analytics.QuizAnalyticsService
import com.example.audio.VoicePreviewPlayer
import com.example.auth.FirebaseAuthManager
import com.example.data.model.QuizCategory
import com.example.data.model.QuizRules
import com.example.data.storage.UserPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class QuizViewModel(application: Application) : AndroidViewModel(application) {

    private val preferences = UserPreferences(application)

    private val voicePreview = VoicePreviewPlayer(application)

    val authManager = FirebaseAuthManager(application)

    private val analytics = QuizAnalyticsService(application)

    private val _uiState = MutableStateFlow(QuizUiState())

    // Uid whose progress has been pulled; cleared on sign-out.
    private var pulledUid: String? = null

    private var legacyTriedKey: String? = null

    // Guards the sign-out wipe against concurrent sync work.
    private val syncMutex = Mutex()

    private val _signOutStep = MutableStateFlow<SignOutStep>(SignOutStep.Idle)
    val signOutStep: StateFlow<SignOutStep> = _signOutStep

    private var autoSyncJob: Job? = null

    fun continueAsGuest(onComplete: ((Boolean) -> Unit)? = null) {
        authManager.continueAsGuest(viewModelScope) {
            analytics.logAuthEvent("guest", it)
            onComplete?.invoke(it)
        }
    }

    fun requestSignOut() {
        // Only one sign-out flow at a time.
        if (_signOutStep.value != SignOutStep.Idle) return

        _signOutStep.value = SignOutStep.Saving
        viewModelScope.launch {
            // Give the save 8 seconds; a timeout counts as not saved.
            val saved = withTimeoutOrNull(8_000) { saveForSignOut() } ?: false
            // Confirm and Saving both make requestSignOut return early; only Idle allows a new
            // flow.
            _signOutStep.value = SignOutStep.Confirm(saved)
        }
    }

    fun cancelSignOut() { _signOutStep.value = SignOutStep.Idle }

    fun confirmSignOut() {
        // Stop audio and pending sync, sign out, wipe the local slot and the
        // voice keys, then reset to the Welcome screen.
        viewModelScope.launch {
            voicePreview.stop()
            LiveWarmup.drop()
            // Cancelled before sign-out so a delayed push cannot fire while the account is being
            // torn down.
            autoSyncJob?.cancel()
            authManager.signOut()
            // The wipe and both markers are reset together, so sync work never sees a wiped slot
            // with a stale uid.
            syncMutex.withLock {
                preferences.wipeForSignOut()
                pulledUid = null
                legacyTriedKey = null
            }
            VoiceKeys.setUserKey(null); VoiceKeys.setSharedKey(null)
            // Loaded categories survive sign-out, and a fresh deck is shuffled from their ids.
            val categories = _uiState.value.categories
            _uiState.value = QuizUiState(
                hostActive = true, screen = AppScreen.Welcome,
                categories = categories, categoriesLoaded =
                _uiState.value.categoriesLoaded, deckOrder =
                    QuizRules.shuffledDeck(categories.map(QuizCategory::id)),
                signedOut = true,
            )
            // Set back to Idle only after the reset, so requestSignOut ignores calls until then.
            _signOutStep.value = SignOutStep.Idle
        }
    }

    private fun scheduleAutoSync() {
        // Cancelling the pending job restarts the 30-second window, so a steady stream of calls
        // pushes only once, 30 seconds after the last one.
        autoSyncJob?.cancel()
        autoSyncJob = viewModelScope.launch {
            delay(30_000) // coalesce a burst of answers into one push
            pushProgress()
        }
    }

    fun syncNow(onDone: (() -> Unit)? = null) {
        viewModelScope.launch {
            pushProgress()
            // Runs only after pushProgress returns.
            onDone?.invoke()
        }
    }
}
