package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ai.GeminiRealisticVoiceService
import com.example.analytics.QuizAnalyticsService
import com.example.audio.AyahAudioPlayer
import com.example.audio.QuizSoundManager
import com.example.audio.SfxCue
import com.example.data.model.QuizCategory
import com.example.data.model.QuizLesson
import com.example.data.model.QuizRules
import com.example.data.storage.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QuizViewModel(application: Application) : AndroidViewModel(application) {

    private val preferences = UserPreferences(application)
    val soundManager = QuizSoundManager(application)
    private val ayahPlayer = AyahAudioPlayer(application)
    private val analytics = QuizAnalyticsService(application)

    private val _uiState = MutableStateFlow(
        QuizUiState(
            language = preferences.preferredLanguage.value,
            theme = preferences.preferredTheme.value,
            nickname = preferences.nickname.value,
            activeQuests = preferences.activeQuests.value
        )
    )

    fun openCategory(categoryId: String) {
        soundManager.playCue(SfxCue.POP)
        _uiState.update { it.copy(activeCategoryId = categoryId) }
    }

    fun closeCategory() {
        soundManager.playCue(SfxCue.BACK)
        _uiState.update { it.copy(activeCategoryId = null) }
    }

    fun shuffleDeck() {
        soundManager.playCue(SfxCue.SWIPE)
        _uiState.update { state ->
            val shuffled = QuizRules
                .shuffledDeck(state.categories.map { it.id }, state.deckOrder)
            state.copy(deckOrder = shuffled)
        }
    }

    fun selectTab(tab: MainTab) {
        // The tab cue plays only on an actual change. The state update still runs either way.
        if (_uiState.value.activeTab != tab) {
            soundManager.playCue(SfxCue.TAB)
        }
        _uiState.update { it.copy(activeTab = tab) }
    }

    /**
     * Eager sharing keeps these values current for the synchronous reads in startLesson. Until the
     * preferences emit, they hold "en", an empty set and an empty map.
     */
    private val currentLanguage =
        preferences.preferredLanguage.stateIn(viewModelScope, SharingStarted.Eagerly, "en")
    private val completedLessons =
        preferences.completedLessonIds.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    private val lessonProgressMap =
        preferences.lessonProgressMap.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Prefetches the AI-scholar greeting in the background. Only prefetches
     * once per language for the lifetime of this view model.
     */
    private val voicePrefetcher by lazy { GeminiRealisticVoiceService(getApplication()) }
    private val prefetchedGreetingLanguages = mutableSetOf<String>()

    private fun prefetchScholarVoice() {
        val lang = currentLanguage.value
        // Set.add returns false for a language already present, so each language is prefetched at
        // most once per view model.
        if (!prefetchedGreetingLanguages.add(lang)) return
        viewModelScope.launch(Dispatchers.IO) {
            voicePrefetcher.prefetchGreeting(lang)
        }
    }

    fun startLesson(category: QuizCategory, lesson: QuizLesson, forceRestart: Boolean = false) {
        prefetchScholarVoice()
        val totalQuestions = lesson.questions.size
        analytics.logLessonStart(category.id, lesson.lessonId, totalQuestions)
        val maxHearts = QuizRules.heartsFor(totalQuestions)
        val isCompleted = completedLessons.value.contains(lesson.lessonId)
        // Completed lessons and forced restarts ignore saved progress and start from question 0
        // with full hearts and a score of 0.
        val saved = if (forceRestart || isCompleted) null
        else lessonProgressMap.value[lesson.lessonId]
        // A saved index outside 0 until the question count restarts at 0. Saved hearts of 0 or
        // less fall back to full hearts. Otherwise they shift by the allowance change and stay
        // within 1..maxHearts: saving 2 of 3, then resuming with an allowance of 5, gives 2 + (5 -
        // 3) = 4.
        val startQIndex = saved?.questionIndex
            ?.takeIf { it in 0 until totalQuestions } ?: 0
        // Saved hearts are shifted by any change in the lesson's heart allowance.
        val startHearts = saved?.heartsRemaining
            ?.takeIf { it > 0 }
            ?.let { (it + (maxHearts - saved.maxHearts)).coerceIn(1, maxHearts) }
            ?: maxHearts
        val startScore = saved?.score ?: 0
        viewModelScope.launch {
            preferences.recordLessonStarted(lesson.lessonId)
            // Writes a fresh progress record only when not resuming, so a resumed lesson's stored
            // record, including its old maxHearts, is left as it was.
            if (saved == null || forceRestart) {
                preferences.saveLessonProgress(
                    com.example.data.storage.LessonProgress(
                        lessonId = lesson.lessonId,
                        questionIndex = startQIndex,
                        score = startScore,
                        heartsRemaining = startHearts,
                        maxHearts = maxHearts
                    )
                )
            }
        }
        soundManager.setQuizScreenActive(true)
        _uiState.update {
            it.copy(
                activeScreen = AppScreen.Quiz,
                activeCategory = category,
                activeLesson = lesson,
                questionIndex = startQIndex,
                heartsMax = maxHearts,
                heartsRemaining = startHearts,
                score = startScore,
                selectedOptionId = null,
                isAnswerRevealed = false,
                showCongratulations = false,
                showGameOver = false,
                showAiScholarSheet = false,
                answerReviews = emptyList()
            )
        }
    }

    fun selectOption(optionId: String) {
        val state = _uiState.value
        // Once the answer is revealed, further taps are ignored, so each question scores or costs
        // a heart at most once.
        if (state.isAnswerRevealed) return
        val lesson = state.activeLesson ?: return
        // An index past the last question makes this a no-op.
        val currentQuestion = lesson.questions.getOrNull(state.questionIndex) ?: return

        val isCorrect = optionId == currentQuestion.correctOptionId
        if (isCorrect) {
            soundManager.playCorrect()
        } else {
            soundManager.playIncorrect()
            // Plays the heart-break cue shortly after the incorrect sound.
            viewModelScope.launch {
                // A 260 ms delay.
                kotlinx.coroutines.delay(260)
                soundManager.playCue(SfxCue.HEART_BREAK)
            }
        }

        // Hearts never go below 0, and reaching 0 ends the lesson.
        val nextHearts = if (isCorrect) state.heartsRemaining else (state.heartsRemaining - 1).coerceAtLeast(0)
        val nextScore = if (isCorrect) state.score + 1 else state.score

        val updatedReviews = state.answerReviews + AnswerReviewRecord(
            question = currentQuestion,
            selectedOptionId = optionId,
            isCorrect = isCorrect,
            questionNumber = state.questionIndex + 1
        )

        val isGameOver = nextHearts == 0
        if (isGameOver) {
            viewModelScope.launch {
                preferences.recordFailedAttempt(
                    categoryId = state.activeCategory?.id ?: "c1",
                    lessonId = lesson.lessonId,
                    score = nextScore,
                    questionsAnswered = state.questionIndex + 1,
                    totalQuestions = lesson.questions.size
                )
            }
        }

        _uiState.update {
            it.copy(
                selectedOptionId = optionId,
                isAnswerRevealed = true,
                heartsRemaining = nextHearts,
                score = nextScore,
                showGameOver = isGameOver,
                answerReviews = updatedReviews
            )
        }
    }

    /** Shows the AI Scholar sheet, stopping ayah playback and suspending music. */
    fun openAiScholarSheet() {
        soundManager.playCue(SfxCue.POP)
        ayahPlayer.stop()
        soundManager.setMusicSuspended(true)
        _uiState.update { it.copy(showAiScholarSheet = true) }
    }

    /** Hides the AI Scholar sheet and lifts the music suspension. */
    fun closeAiScholarSheet() {
        // Only lifts the music suspension. Ayah playback stopped on open is not resumed.
        soundManager.setMusicSuspended(false)
        _uiState.update { it.copy(showAiScholarSheet = false) }
    }
}
