package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.analytics.QuizAnalyticsService
import com.example.audio.QuizSoundManager
import com.example.audio.SfxCue
import com.example.data.model.QuizCategory
import com.example.data.model.QuizLesson
import com.example.data.storage.LessonProgress
import com.example.data.storage.ThemeMode
import com.example.data.storage.UserPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel coordinating quiz lifecycle, scoring, heart systems, persistence,
 * navigation, theme, and language preferences.
 */
class QuizViewModel(application: Application) : AndroidViewModel(application) {

    private val preferences = UserPreferences(application)

    /** SFX engine for navigation and answer cues. */
    val soundManager = QuizSoundManager(application)

    private val analytics = QuizAnalyticsService(application)

    /** Whether sound effects are enabled. */
    val soundEnabled: StateFlow<Boolean> = preferences.soundEnabled
        .map { it }
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** Light / Dark / System theme preference. */
    val themeMode: StateFlow<ThemeMode> = preferences.themeMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.SYSTEM)

    /** Subscription flag. */
    val isSubscribed: StateFlow<Boolean> = preferences.isSubscribed
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private var autoSyncJob: Job? = null

    /**
     * Each call cancels the pending push, so a burst of answers produces a single pushProgress() 2
     * s after the last call.
     */
    private fun scheduleAutoSync() {
        autoSyncJob?.cancel()
        autoSyncJob = viewModelScope.launch {
            delay(2000) // Debounce pushes by at least 2 seconds
            pushProgress()
        }
    }

    /**
     * "hi" is used until the stored language is first emitted.
     */
    val currentLanguage: StateFlow<String> = preferences.language
        .stateIn(viewModelScope, SharingStarted.Eagerly, "hi")

    private val _uiState = MutableStateFlow(QuizUiState())
    val uiState: StateFlow<QuizUiState> = _uiState.asStateFlow()

    fun navigateTo(screen: AppScreen) {
        _uiState.value = _uiState.value.copy(
            currentScreen = screen
        )
        // Screen-entry analytics + cues. Lesson screens are logged by startLesson(), not here.
        when (screen) {
            AppScreen.LessonResult, AppScreen.LessonOverview -> Unit
            else -> analytics.logScreen(screen = screen.name)
        }
        when (screen) {
            AppScreen.OnboardingPermissions,
            AppScreen.PaywallQuiz,
            AppScreen.PaymentPrompt,
            AppScreen.AffiliateTools -> {
                // Feature screens raise the paywall CTA and pause background music.
                soundManager.setMusicSuspended(true)
                soundManager.playCue(SfxCue.PAYWALL)
            }
            AppScreen.SplashApp -> { /* stay silent on cold open */ }
            else -> {
                soundManager.setMusicSuspended(false)
                soundManager.playCue(SfxCue.NAV)
            }
        }
    }

    fun startLesson(
        category: QuizCategory,
        lesson: QuizLesson,
        forceRestart: Boolean = false
    ) {
        // Sets currentScreen directly rather than through navigateTo(), so no NAV cue or logScreen
        // fires; music is resumed here because paywall screens suspend it.
        soundManager.setMusicSuspended(false)
        analytics.logLessonStart(category.id, lesson.lessonId)
        // Must be read before the copy below, which clears isQuizCompleted. Stored progress is
        // reset to zero only after a finished attempt or a forced restart; otherwise earlier saved
        // progress is left as it is.
        val resumingMidway = _uiState.value.isQuizCompleted || forceRestart
        _uiState.value = _uiState.value.copy(
            activeCategory = category,
            activeLesson = lesson,
            questionIndex = 0,
            score = 0,
            heartsRemaining = _uiState.value.maxHearts,
            isQuizCompleted = false,
            lastAnswerCorrect = null,
            lastAnswerTitle = null,
            lastAnswerText = null,
            lastAnswerScenario = null,
            selectedAnswerIndex = null,
            showAnswerFeedback = false,
            currentScreen = AppScreen.ActiveQuiz
        )

        if (resumingMidway) {
            viewModelScope.launch {
                // Runs after the state copy, so heartsRemaining here is already reset to
                // maxHearts.
                val progress = LessonProgress(lesson.lessonId, 0, 0, _uiState.value.heartsRemaining, _uiState.value.maxHearts, 0L)
                preferences.saveLessonProgress(progress)
                pushProgress()
            }
        }
    }

    fun submitAnswer(index: Int) {
        val state = _uiState.value
        // Ignores taps while feedback is showing, so one question cannot be scored twice.
        if (state.showAnswerFeedback) return

        val lesson = state.activeLesson ?: return
        // Relies on questionIndex staying below questions.size, which nextQuestion() keeps; an
        // out-of-range index throws here.
        val question = lesson.questions[state.questionIndex]
        // Any index that is not correctIndex counts as wrong, including one outside the options.
        val isCorrect = index == question.correctIndex

        _uiState.value = state.copy(
            selectedAnswerIndex = index,
            showAnswerFeedback = true,
            lastAnswerCorrect = isCorrect,
            lastAnswerTitle = if (isCorrect) "✓ Correct / सही!" else "✗ Incorrect / गलत",
            lastAnswerText = question.options[question.correctIndex],
            lastAnswerScenario = question.scenario
        )

        // Cue: correct + balance ping vs mistake buzz + loss. The Incorrect
        // line carries the scenario reminder from the question model.
        if (isCorrect) {
            soundManager.playCue(SfxCue.CORRECT)
            // The balance cue plays only while the balance before this answer is under 50,000.
            if (state.balance < 50_000) {
                viewModelScope.launch {
                    delay(420) // let the correct ping land before the balance cue
                    soundManager.playCue(SfxCue.BALANCE)
                }
            }
        } else {
            soundManager.playCue(SfxCue.INCORRECT)
        }

        val updatedHearts = if (isCorrect) state.heartsRemaining else state.heartsRemaining - 1

        viewModelScope.launch {
            if (isCorrect) {
                // A correct answer adds 12 coins and 14 balance; a wrong one takes 30 balance and
                // no coins.
                preferences.modifyCoins(12, "Correct answer: ${lesson.titleEn}")
                preferences.applyBalanceChange(14, "Correct answer: ${lesson.titleEn}", BalanceSource.QUIZ_CORRECT)
                preferences.incrementCorrectAnswers()
            } else {
                preferences.applyBalanceChange(-30, "Incorrect answer: ${lesson.titleEn}", BalanceSource.QUIZ_INCORRECT)
            }

            // Built from the pre-answer snapshot, so currentQuestionIndex is the question just
            // answered; nextQuestion() later saves the following index.
            val currentProgress = LessonProgress(
                lessonId = lesson.lessonId,
                currentQuestionIndex = state.questionIndex,
                score = if (isCorrect) state.score + 1 else state.score,
                livesRemaining = if (isCorrect) state.heartsRemaining else maxOf(0, state.heartsRemaining - 1),
                maxLives = state.maxHearts,
                coinsEarned = if (isCorrect) state.coinsEarned + 12 else state.coinsEarned
            )
            preferences.saveLessonProgress(currentProgress)
        }
        scheduleAutoSync()
    }

    fun saveAndExitQuiz() {
        val state = _uiState.value
        val lesson = state.activeLesson
        // Progress is saved only while hearts remain and the index is in range; navigation to
        // MainHub happens either way.
        if (lesson != null && state.heartsRemaining > 0 && state.questionIndex < lesson.questions.size) {
            viewModelScope.launch {
                val progress = LessonProgress(
                    lessonId = lesson.lessonId,
                    currentQuestionIndex = state.questionIndex,
                    score = state.score,
                    livesRemaining = state.heartsRemaining,
                    maxLives = state.maxHearts
                )
                preferences.saveLessonProgress(progress)
                pushProgress()
            }
        }
        // Runs without waiting for the save above, which uses the state captured before leaving.
        navigateTo(AppScreen.MainHub)
    }

    fun nextQuestion() {
        val state = _uiState.value
        val lesson = state.activeLesson ?: return
        val nextIndex = state.questionIndex + 1

        if (nextIndex < lesson.questions.size) {
            _uiState.update {
                it.copy(
                    questionIndex = nextIndex,
                    selectedAnswerIndex = null,
                    isQuizCompleted = false,
                    showAnswerFeedback = false
                )
            }
            viewModelScope.launch {
                val progress = LessonProgress(lesson.lessonId, nextIndex, state.score, state.heartsRemaining, state.maxHearts)
                preferences.saveLessonProgress(progress)
            }
            scheduleAutoSync()
        } else {
            // Lesson finished: record completion, sync, and show the result screen.
            val activeCat = state.activeCategory
            viewModelScope.launch {
                preferences.recordLessonCompleted(
                    lessonId = lesson.lessonId,
                    scorePct = state.score,
                    total = lesson.questions.size,
                    categoryId = activeCat?.id ?: "c1"
                )
                // Cancelled after recordLessonCompleted, so the immediate push below already
                // carries the completion and a pending debounced push would only repeat it.
                autoSyncJob?.cancel()
                pushProgress()
            }
            analytics.logLessonComplete(
                categoryId = activeCat?.id ?: "c1",
                lessonId = lesson.lessonId,
                score = state.score,
                total = lesson.questions.size,
                livesRemaining = state.heartsRemaining
            )
            soundManager.setMusicSuspended(false)
            soundManager.playComplete()
            _uiState.update {
                it.copy(
                    currentScreen = AppScreen.LessonResult,
                    showAnswerFeedback = false
                )
            }
        }
    }

    fun retryLesson() {
        val state = _uiState.value
        val category = state.activeCategory ?: return
        val lesson = state.activeLesson ?: return
        // forceRestart makes startLesson reset stored progress even when the lesson was not
        // completed.
        startLesson(category, lesson, forceRestart = true)
    }

    /** Answer review dialog. */
    fun openReviewDialog() {
        soundManager.playCue(SfxCue.POP)
        _uiState.update { it.copy(isReviewDialogOpen = true) }
    }

    fun closeReviewDialog() {
        _uiState.update { it.copy(isReviewDialogOpen = false) }
    }

    fun openUsernameDialog() {
        _uiState.update { it.copy(isUsernameDialogOpen = true) }
    }

    fun closeUsernameDialog() {
        _uiState.update { it.copy(isUsernameDialogOpen = false) }
    }

    fun toggleLanguage() {
        viewModelScope.launch {
            // Cycles en → ur → hi → en; any other stored value moves to en.
            val next = when (currentLanguage.value) {
                "en" -> "ur"
                "ur" -> "hi"
                else -> "en"
            }
            preferences.setLanguage(next)
        }
    }

    fun setLanguage(lang: String) {
        viewModelScope.launch {
            preferences.setLanguage(lang)
        }
    }

    fun toggleDarkMode() {
        viewModelScope.launch {
            val current = themeMode.value
            // Cycles LIGHT → DARK → SYSTEM → LIGHT.
            val newMode = when (current) {
                ThemeMode.LIGHT -> ThemeMode.DARK
                ThemeMode.DARK -> ThemeMode.SYSTEM
                ThemeMode.SYSTEM -> ThemeMode.LIGHT
            }
            preferences.setThemeMode(newMode)
        }
    }

    /** Plays the on/off toggle cue. */
    private fun toggleCue(nowOn: Boolean) {
        if (nowOn) soundManager.playCue(SfxCue.TOGGLE_ON)
        else soundManager.playCue(SfxCue.TOGGLE_OFF)
    }

    fun toggleSound() {
        viewModelScope.launch {
            val newState = !soundEnabled.value
            // SFX is enabled before the cue, so the toggle-on sound is audible; the off cue plays
            // before the preference is saved.
            if (newState) soundManager.setSfxEnabled(true)
            toggleCue(newState)
            preferences.setSoundEnabled(newState)
        }
    }

}
