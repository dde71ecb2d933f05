package com.example.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.analytics.QuizAnalyticsService
import com.example.audio.AyahAudioPlayer
import com.example.audio.QuizSoundManager
import com.example.audio.SfxCue
import com.example.auth.FirebaseAuthManager
import com.example.auth.UserProfile
import com.example.data.model.QuizCategory
import com.example.data.model.QuizRules
import com.example.data.repository.QuizRepository
import com.example.data.storage.ThemeMode
import com.example.data.storage.UserPreferences
import com.example.data.sync.FirestoreSyncRepository
import com.example.data.sync.SyncState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuizViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = QuizRepository(application)
    private val preferences = UserPreferences(application)
    val soundManager = QuizSoundManager(application)

    // Ducks the sound manager while a recitation plays.
    val ayahPlayer = AyahAudioPlayer(application) { active -> soundManager.setDucked(active) }

    // Voice previews use the same ducking as the ayah player.
    val previewingVoice = com.example.audio.VoicePreviewPlayer(application, false) { active -> soundManager.setDucked(active) }.previewingVoiceId
    val authManager = FirebaseAuthManager(application)

    val syncRepository = FirestoreSyncRepository(authManager)
    val analytics = QuizAnalyticsService(application)

    private val _uiState = MutableStateFlow(QuizUiState())
    val uiState: StateFlow<QuizUiState> = _uiState.asStateFlow()

    // Collect preferences states and auth state in Kotlin flows
    val currentLanguage = preferences.languageFlow.stateIn(viewModelScope, SharingStarted.Eagerly, "en")
    val themeMode: StateFlow<ThemeMode> = preferences.themeModeFlow.stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.SYSTEM)
    val soundEnabled = preferences.soundEnabledFlow.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val streakCount = preferences.streakCountFlow.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val lastPlayedDate = preferences.lastPlayedDateFlow.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val completedLessons = preferences.completedLessonsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val startedLessons = preferences.startedLessonsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val lessonProgressMap = preferences.lessonProgressMapFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    val hapticsEnabled = preferences.hapticsEnabledFlow.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val musicEnabled = preferences.musicEnabledFlow.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val autoplayRecitation = preferences.autoplayRecitationFlow.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val textScale = preferences.textScaleFlow.stateIn(viewModelScope, SharingStarted.Eagerly, 1.0f)
    val totalAnswered = preferences.totalAnsweredFlow.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val totalCorrect = preferences.totalCorrectFlow.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val quizHistory = preferences.quizHistoryFlow.stateIn(viewModelScope, SharingStarted.Eagerly, "[]")

    // Custom user-typed username, collected eagerly.
    val customUsername = preferences.customUsernameFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * A non-blank custom username replaces the auth display name; a blank one keeps the auth name.
     */
    val userProfile: StateFlow<UserProfile> = combine(
        authManager.userProfileFlow,
        customUsername
    ) { profile, custom ->
        if (custom.isNotBlank()) {
            profile.copy(displayName = custom)
        } else {
            profile
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserProfile())

    val syncState: StateFlow<SyncState> = syncRepository.syncState
    val syncMessage: StateFlow<String?> = syncRepository.syncMessage
    val lastSyncTime: StateFlow<String> = syncRepository.lastSyncTime

    init {
        loadCategories()
    }

    fun markPermissionsOnboarded() {
        viewModelScope.launch {
            preferences.setPermissionsOnboarded(true)
        }
    }

    fun completePermissionOnboarding() {
        viewModelScope.launch {
            preferences.setPermissionsOnboarded(true)
            // Route returning users straight to the hub.
            val completed = preferences.onboardingCompletedFlow.first() ||
                preferences.completedLessonsFlow.first().isNotEmpty() ||
                preferences.totalAnsweredFlow.first() > 0
            // Any one sign of earlier use (onboarding done, a finished lesson or an answered
            // question) skips the welcome screen.
            navigateTo(if (completed) AppScreen.MainHub else AppScreen.Welcome)
        }
    }

    fun completeOnboarding() {
        viewModelScope.launch {
            preferences.setOnboardingCompleted(true)
            preferences.setIntroSeen()
        }
        // Navigation does not wait for the launched writes, so the hub can show before onboarding
        // is saved.
        navigateTo(AppScreen.MainHub)
    }

    fun setAppInForeground(foreground: Boolean) {
        soundManager.setAppInForeground(foreground)
    }

    private fun loadCategories() {
        viewModelScope.launch(Dispatchers.IO) {
            // Written from test code and read on the IO thread, which is why the field is
            // volatile; zero skips the wait.
            if (datasetLoadDelayForTests > 0L) delay(datasetLoadDelayForTests)
            var loadedCategories = emptyList<QuizCategory>()
            // Up to three attempts, waiting longer after each empty result.
            for (attempt in 1..3) {
                loadedCategories = try {
                    repository.getCategories()
                } catch (e: Exception) {
                    Log.e("QuizViewModel", "dataset load failed", e)
                    emptyList()
                }
                if (loadedCategories.isNotEmpty()) break
                delay(attempt * 500L)
            }
            // categoriesLoaded becomes true even when every attempt failed, so the UI must handle
            // an empty category list.
            _uiState.update { s ->
                s.copy(
                    categories = loadedCategories,
                    categoriesLoaded = true,
                    // Build the shuffled deck once, when the categories are loaded.
                    shuffledDeck = QuizRules
                        .shuffledDeck(loadedCategories.map { it.id }),
                )
            }
        }
    }

    fun resolveCategoryName(identifier: String, lang: String): String {
        return repository.resolveCategoryName(identifier, lang)
    }

    fun navigateTo(screen: AppScreen) {
        val previous = _uiState.value.currentScreen
        // Navigation sounds: starting a quiz, opening Settings and going back to
        // the hub. Arrivals at the hub from onboarding screens play no sound.
        val realBack = previous != AppScreen.MainHub && previous != AppScreen.Welcome &&
            previous != AppScreen.ChooseUsername && previous != AppScreen.Permissions
        when {
            // Only entering the quiz from another screen plays START; navigating to the quiz while
            // already on it stays silent.
            screen == AppScreen.Quiz && previous != AppScreen.Quiz -> soundManager.playCue(SfxCue.START)
            // Settings plays POP every time, even when it is already showing.
            screen == AppScreen.Settings -> soundManager.playCue(SfxCue.POP)
            screen == AppScreen.MainHub && realBack ->
                soundManager.playCue(SfxCue.BACK)
        }
        ayahPlayer.stop() // never recite across a screen transition
        // Quiz mode stays on for the lesson result screen as well as the quiz itself.
        soundManager.setQuizScreenActive(screen == AppScreen.Quiz || screen == AppScreen.LessonResult)
        _uiState.update { it.copy(currentScreen = screen) }
    }

    companion object {
        @kotlin.concurrent.Volatile
        var datasetLoadDelayForTests: Long = 0L
    }
}
