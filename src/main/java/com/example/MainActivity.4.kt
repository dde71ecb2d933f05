package com.example

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.data.storage.ThemeMode
import com.example.ui.components.QuizTopBar
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.MainTab
import com.example.ui.viewmodel.QuizUiState
import com.example.ui.viewmodel.QuizViewModel

/**
 * Each helper here reads or writes only the state holders and view model passed in by the caller;
 * the class itself keeps no fields.
 */
class MainActivity : ComponentActivity() {

    /** The scale actually applied to the UI: the live pinch scale while one is
     *  set, otherwise the persisted text scale. */
    private fun pinchOrTextScale(pinchScale: MutableState<Float?>, textScale: Float): Float =
        pinchScale.value ?: textScale

    /** Stores the live pinch scale reported by the gesture. */
    private fun onPinchScaleChange(pinchScale: MutableState<Float?>, scale: Float) {
        // The scale is stored as reported. It is not clamped here, so any range limit has to come
        // from the gesture or from setTextScale.
        pinchScale.value = scale
    }

    /** Persists the live pinch scale, if any, into the text-scale setting. */
    private fun applyPinchScale(pinchScale: MutableState<Float?>, viewModel: QuizViewModel) {
        // When no pinch scale is set, nothing is written and the stored text scale is left as it
        // is.
        pinchScale.value?.let { viewModel.setTextScale(it) }
    }

    /**
     * Maps a back press to the current screen. Some screens handle back in more than one step.
     */
    private fun handleBack(viewModel: QuizViewModel, uiState: QuizUiState) {
        when (uiState.currentScreen) {
            // Same effect as cancelUsername, so back and the cancel action leave username
            // selection the same way.
            AppScreen.ChooseUsername -> viewModel.cancelUsernameSelection()
            AppScreen.Settings -> viewModel.navigateTo(AppScreen.MainHub) // back returns to the hub
            AppScreen.Quiz -> {
                // While the AI scholar sheet is open, a back press closes the
                // sheet rather than leaving the quiz.
                if (uiState.showAiScholarSheet) {
                    viewModel.closeAiScholarSheet()
                } else {
                    // Leaving an active quiz mid-way saves the paused sitting.
                    viewModel.saveAndExitQuiz()
                }
            }
            AppScreen.LessonResult -> viewModel.navigateTo(AppScreen.MainHub) // back to hub from results
            AppScreen.MainHub -> {
                // On the hub, back first returns to the Home tab. A category is closed only on a
                // later press once Home is active. With Home active and no category open, the
                // press does nothing.
                if (uiState.activeTab != MainTab.HOME) {
                    viewModel.selectTab(MainTab.HOME)
                } else if (uiState.openCategoryId != null) {
                    viewModel.closeCategory()
                }
            }
            else -> Unit // back ignored on all other screens
        }
    }

    // ---- Cold-start splash state -------------------------------------------
    private fun minSplashDoneValue(minSplashDone: MutableState<Boolean>): Boolean = minSplashDone.value

    private fun minSplashDoneSet(minSplashDone: MutableState<Boolean>, value: Boolean) {
        minSplashDone.value = value
    }

    private fun loadWaitOverValue(loadWaitOver: MutableState<Boolean>): Boolean = loadWaitOver.value

    private fun loadWaitOverSet(loadWaitOver: MutableState<Boolean>, value: Boolean) {
        loadWaitOver.value = value
    }

    // Last captured crash report.
    private fun crashReportValue(crashReport: MutableState<String?>): String? = crashReport.value

    private fun crashReportSet(crashReport: MutableState<String?>, value: String?) {
        crashReport.value = value
    }

    private fun finishPermissionOnboarding(viewModel: QuizViewModel) {
        viewModel.completePermissionOnboarding()
    }

    private fun markPermissionsSeen(viewModel: QuizViewModel) {
        // "Skip" == "I've seen this screen".
        viewModel.markPermissionsOnboarded()
    }

    private fun changeLanguage(viewModel: QuizViewModel, code: String) {
        viewModel.setLanguage(code)
    }

    private fun signInWithGoogle(viewModel: QuizViewModel, activity: MainActivity) {
        viewModel.signInWithGoogle(activity)
    }

    private fun continueAsGuest(viewModel: QuizViewModel) {
        // completeOnboarding runs only when continueAsGuest invokes the callback, not right after
        // this call.
        viewModel.continueAsGuest { viewModel.completeOnboarding() }
    }

    private fun claimUsername(viewModel: QuizViewModel, name: String, onResult: (Boolean, String?) -> Unit) {
        viewModel.claimUsername(name, onResult)
    }

    private fun cancelUsername(viewModel: QuizViewModel) {
        viewModel.cancelUsernameSelection()
    }

    /**
     * The global top app bar. Shows the student's current streak, the
     * language toggle, the theme toggle, the sound toggle, and a settings cog
     * that opens the Settings screen.
     *
     * The sound toggle shows as on when either sound effects or music are
     * enabled; tapping it calls [QuizViewModel.toggleMasterSound].
     */
    @Composable
    private fun quizTopBarSection(
        viewModel: QuizViewModel,
        streak: Int,
        currentLanguage: String,
        themeMode: ThemeMode,
        musicEnabled: Boolean,
        soundEnabled: Boolean,
    ) {
        QuizTopBar(
            streakCount = streak,
            nextRevisionLabel = null,
            currentLanguage = currentLanguage,
            themeMode = themeMode,
            soundOn = soundEnabled || musicEnabled,
            onToggleLanguage = { viewModel.toggleLanguage() },
            onToggleTheme = { viewModel.toggleDarkMode() },
            onToggleSound = { viewModel.toggleMasterSound() },
            onOpenSettings = { viewModel.navigateTo(AppScreen.Settings) },
        )
    }

    /**
     * The bottom navigation bar. Reads `activeTab` from `uiState` and switches
     * tabs through the view model.
     */
    @Composable
    private fun bottomNavSection(
        viewModel: QuizViewModel,
        uiState: QuizUiState,
        currentLanguage: String,
    ) {
        QuizBottomNavigation(
            activeTab = uiState.activeTab,
            currentLanguage = currentLanguage,
            onSelectTab = { tab -> viewModel.selectTab(tab) },
        )
    }
}
