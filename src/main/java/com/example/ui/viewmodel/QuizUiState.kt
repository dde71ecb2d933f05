package com.example.ui.viewmodel

import com.example.data.model.QuizCategory
import com.example.data.model.QuizLesson

/**
 * Every field is a val, so a change means a new instance, such as via copy(). The defaults
 * describe a fresh launch: Welcome screen, Home tab, catalog empty and not yet loaded, first
 * question, zero score, hearts full at 3 of 3, and no dialog or sheet open.
 */
data class QuizUiState(
    val startupResolved: Boolean = false,
    val currentScreen: AppScreen = AppScreen.Welcome,
    val activeTab: MainTab = MainTab.HOME,
    /**
     * The categories fronting the Home dashboard.
     */
    val categories: List<QuizCategory> = emptyList(),
    /**
     * True once the startup flow has resolved the catalog.
     */
    val categoriesLoaded: Boolean = false,
    /**
     * Ids of the top-level packs in the order the deck shows them.
     */
    val deckOrder: List<String> = emptyList(),
    val openCategoryId: String? = null,
    val activeCategory: QuizCategory? = null,
    val activeLesson: QuizLesson? = null,
    val questionIndex: Int = 0,
    val maxHearts: Int = 3,
    val heartsRemaining: Int = 3,
    val score: Int = 0,
    val selectedOptionId: String? = null,
    val isAnswerRevealed: Boolean = false,
    val showGameOverDialog: Boolean = false,
    val showReviewDialog: Boolean = false,
    /**
     * Controls the "ask the AI scholar" bottom sheet.
     */
    val showAiScholarSheet: Boolean = false,
    /**
     * Controls the username picker dialog.
     */
    val showUsernameDialog: Boolean = false,
    /**
     * Per-attempt detail shown in the end-of-quiz review sheet.
     */
    val answerReviews: List<AnswerReviewRecord> = emptyList(),
    /**
     * True when the Welcome screen was entered to sign in to an existing account rather than to
     * begin set-up.
     */
    val welcomeAtSignIn: Boolean = false,
)
