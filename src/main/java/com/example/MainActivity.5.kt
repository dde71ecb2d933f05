package com.example

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.auth.UserProfile
import com.example.data.storage.LessonProgress
import com.example.ui.screens.CategoriesScreen
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.ProfileScreen
import com.example.ui.viewmodel.MainTab
import com.example.ui.viewmodel.QuizUiState
import com.example.ui.viewmodel.QuizViewModel

class MainActivity : ComponentActivity() {


    // Shows the screen of the active tab inside the scaffold's content area
    // and wires its callbacks to the view model.
    @Composable
    private fun MainTabContent(
        viewModel: QuizViewModel,
        uiState: QuizUiState,
        completedLessons: Set<String>,
        startedLessons: Set<String>,
        lessonProgressMap: Map<String, LessonProgress>,
        currentLanguage: String,
        rawHistory: String,
        streak: Int,
        totalAnswered: Int,
        totalCorrect: Int,
        userProfile: UserProfile?,
        customUsername: String,
        gender: String,
        innerPadding: PaddingValues
    ) {
        // innerPadding is applied once here, so no tab screen has to offset itself from the
        // scaffold's bars. TopStart keeps short screens at the top instead of centred.
        Box(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
        // Only the active tab's screen is in composition, so state a screen keeps with remember is
        // lost when another tab is selected.
        when (uiState.activeTab) {
            MainTab.HOME -> {
                CategoriesScreen(
                    categories = uiState.categories,
                    deckOrder = uiState.deckOrder,
                    openCategoryId = uiState.openCategoryId,
                    completedLessons = completedLessons,
                    startedLessons = startedLessons,
                    lessonProgressMap = lessonProgressMap,
                    currentLanguage = currentLanguage,
                    onOpenCategory = { viewModel.openCategory(it) },
                    onCloseCategory = { viewModel.closeCategory() },
                    onShuffleDeck = { viewModel.shuffleDeck() },
                    onStartLesson = { cat, lesson -> viewModel.startLesson(cat, lesson) }
                )
            }

            MainTab.HISTORY -> {
                HistoryScreen(
                    rawHistory = rawHistory,
                    lessonProgressMap = lessonProgressMap,
                    startedLessons = startedLessons,
                    completedLessons = completedLessons,
                    categories = uiState.categories,
                    currentLanguage = currentLanguage,
                    onStartLesson = { cat, lesson -> viewModel.startLesson(cat, lesson) },
                    onGoHome = { viewModel.selectTab(MainTab.HOME) }
                )
            }

            MainTab.PROFILE -> {
                ProfileScreen(
                    streak = streak,
                    totalAnswered = totalAnswered,
                    totalCorrect = totalCorrect,
                    completedLessons = completedLessons.size,
                    currentLanguage = currentLanguage,
                    userProfile = userProfile,
                    customUsername = customUsername,
                    gender = gender,
                    onUsernameChange = { newName ->
                        onUsernameChanged(viewModel, newName)
                    },
                    onSignOut = { onSignOutClick(viewModel, this@MainActivity) },
                    onResetProgress = { onResetProgressClick(viewModel) },
                    onClearHistory = {
                        onClearHistoryClick(viewModel)
                    }
                )
            }
        }
        }
    }

}
