package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ai.LiveProtocol
import com.example.analytics.QuizAnalyticsService
import com.example.audio.AyahAudioPlayer
import com.example.audio.QuizSoundManager
import com.example.audio.VoicePreviewPlayer
import com.example.auth.FirebaseAuthManager
import com.example.data.repository.QuizRepository
import com.example.data.storage.LessonProgress
import com.example.data.storage.ThemeMode
import com.example.data.storage.UserPreferences
import com.example.data.sync.FirestoreSyncRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class QuizViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Volatile so a value set from a test thread is seen by coroutines on other threads.
         */
        @Volatile
        var datasetLoadDelayForTests: Long = 0L
    }

    private var autoSyncJob: Job? = null
    private var legacyTriedKey: String? = null
    private var pulledUid: String? = null

    private val repository = QuizRepository(application)
    private val preferences = UserPreferences(application)
    private val soundManager = QuizSoundManager(application)
    // Recitation player; notified whenever playback becomes active or inactive.
    private val ayahPlayer = AyahAudioPlayer(application) { onAyahPlayerActive(it) }
    // Voice preview player (Settings), separate from the recitation player above.
    private val voicePreview = VoicePreviewPlayer(application) { onVoicePreviewActive(it) }
    val previewingVoice: StateFlow<String?> = voicePreview.playing
    val authManager = FirebaseAuthManager(application)
    private val syncRepository = FirestoreSyncRepository(application)
    private val analytics = QuizAnalyticsService(application)

    private val _uiState = MutableStateFlow(QuizUiState())
    val uiState: StateFlow<QuizUiState> = _uiState.asStateFlow()

    /**
     * WhileSubscribed(5_000) keeps the upstream alive for 5 s after the last collector leaves. A
     * short resubscription, such as a configuration change, does not restart it.
     */
    val currentLanguage: StateFlow<String> = preferences.languageFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "en")

    // Theme picker value (SYSTEM / LIGHT / DARK); SYSTEM until the user chooses one.
    val themeMode: StateFlow<ThemeMode> = preferences.themeModeFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ThemeMode.SYSTEM)
    val soundEnabled = preferences.soundEnabledFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    /**
     * The streak reads 1 until the stored value arrives.
     */
    val streakCount = preferences.streakFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1)
    val lastPlayedDate = preferences.lastPlayedDateFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    val completedLessons = preferences.completedLessonsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())
    val startedLessons = preferences.startedLessonsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())
    val lessonProgressMap: StateFlow<Map<String, LessonProgress>> = preferences.lessonProgressMapFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    // Settings exposed to the UI.
    val hapticsEnabled = preferences.hapticsEnabledFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val musicEnabled = preferences.musicEnabledFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    // Read-mode preference: autoplay recitation when a verse opens. Off by default.
    val autoplayRecitation = preferences.autoplayRecitationFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    /**
     * Eagerly keeps collecting from construction, so the scale is current even before any screen
     * subscribes.
     */
    val textScale: StateFlow<Float> = preferences.textScaleFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, 1f)
    val totalAnswered = preferences.totalAnsweredFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val totalCorrect = preferences.totalCorrectFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    val quizHistory = preferences.quizHistoryFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    // Editable display name.
    val customUsername = preferences.usernameFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    // Sign-in / Firestore sync state.
    val userProfile = authManager.profileState
    val syncState = syncRepository.syncState
    val syncMessage = syncRepository.syncMessage
    val lastSyncTime = syncRepository.lastSyncTime

    init {
        loadCategories()

        // Propagate the sound and haptics toggles to the QuizSoundManager so callers
        // don't need a separate awareness of them.
        viewModelScope.launch {
            preferences.soundEnabledFlow.collect { params ->
                soundManager.soundEnabled = params
            }
        }
        viewModelScope.launch {
            preferences.hapticsEnabledFlow.collect { enabled ->
                soundManager.setHapticsEnabled(enabled)
            }
        }
        viewModelScope.launch {
            preferences.musicEnabledFlow.collect { enabled ->
                soundManager.setMusicEnabled(enabled)
            }
        }
        viewModelScope.launch {
            preferences.userGeminiKeyFlow.collect { key ->
                com.example.config.AppConfig.setUserGeminiApiKey(key.trim())
            }
        }

        // Restore the saved voice; an unknown value falls back to the first curated voice.
        viewModelScope.launch {
            preferences.scholarVoiceFlow.collect { saved ->
                val v = if (LiveProtocol.isKnownVoice(saved)) saved else LiveProtocol.VOICES.first()
                com.example.audio.content.ContentMusicController.setVoice(v)
            }
        }

        viewModelScope.launch {
            authManager.profileState.collect { profile -> onProfileChanged(profile) }
        }

        viewModelScope.launch {
            // drop(1) skips the value that is already stored when collection starts, so
            // onVoiceFreeUsedChanged runs only for later changes to the count.
            preferences.voiceFreeUsedFlow.drop(1).collect { used -> onVoiceFreeUsedChanged(used) }
        }

        viewModelScope.launch {
            // Each flow is read once with first(), so the landing screen is chosen from the stored
            // values at startup and later changes do not move the user.
            val perms = preferences.permissionsOnboardedFlow.first()
            val onboardingCompleted = preferences.onboardingCompletedFlow.first()
            val hasCompletedLessons = preferences.completedLessonsFlow.first().isNotEmpty()
            val hasAnsweredAny = preferences.totalAnsweredFlow.first() > 0
            // It counts as a first launch only when onboarding is unfinished and no lesson is
            // completed and no question is answered. Any one of these sends the user to
            // Permissions or MainHub.
            val isFirstLaunch = !onboardingCompleted && !hasCompletedLessons && !hasAnsweredAny

            // introSeen() is only queried on a first launch. On every other launch atSignIn stays
            // false.
            val atSignIn = if (isFirstLaunch) preferences.introSeen() else false

            // Launch destination: first install (nothing completed or answered yet) → Welcome;
            // otherwise Permissions until they are onboarded, then MainHub.
            val landingScreen = if (isFirstLaunch) AppScreen.Welcome
                 else if (perms) AppScreen.MainHub else AppScreen.Permissions
            // isReady turns true only after all the reads above finish. Until then the UI has the
            // default QuizUiState.
            _uiState.update { it.copy(
                isReady = true,
                screen = landingScreen,
                atSignIn = atSignIn,
            ) }
        }
    }

    /**
     * Initializers and init blocks run in textual order. Properties declared below the first init
     * block are not yet assigned while it runs. The lazy delegate is built on first access.
     */
    private val voicePrefetcher by lazy { createVoicePrefetcher() }
    private val prefetchedGreetingLanguages: MutableSet<String> = mutableSetOf()

    // Cohort gender; "" until the user chooses one.
    val gender: StateFlow<String> = preferences.genderFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /**
     * A whitespace-only key counts as no key, which matches the trimmed value passed to AppConfig.
     */
    val hasUserGeminiKey: StateFlow<Boolean> = preferences.userGeminiKeyFlow
        .map { it.isNotBlank() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    // Number of free AI voice messages already used.
    val voiceFreeUsed: StateFlow<Int> = preferences.voiceFreeUsedFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    // The chosen voice; the first curated voice until the saved value loads.
    val scholarVoice: StateFlow<String?> = preferences.scholarVoiceFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, LiveProtocol.VOICES.first())

    /**
     * With no collector, emitted messages are discarded. While collectors are slow, up to 4 extra
     * messages are buffered before emit suspends.
     */
    private val _authMessages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val authMessages: SharedFlow<String> = _authMessages.asSharedFlow()

    private val _signOutStep = MutableStateFlow<SignOutStep>(SignOutStep.Idle)
    val signOutStep: StateFlow<SignOutStep> = _signOutStep.asStateFlow()

    private val syncMutex = Mutex()

    init {
        // Push settings changes to Firestore, skipping the initial value.
        viewModelScope.launch {
            preferences.settingsUpdatedFlow.drop(1).collect { syncRepository.pushSettings() }
        }
    }
}
