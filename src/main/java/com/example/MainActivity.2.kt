package com.example

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.data.storage.LessonProgress
import com.example.data.storage.ThemeMode
import com.example.data.sync.SyncState
import com.example.ui.components.LocalQuizSounds
import com.example.ui.theme.IslamicQuizTheme
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.LightBackground
import com.example.ui.viewmodel.QuizUiState
import com.example.ui.viewmodel.QuizViewModel

class MainActivity : ComponentActivity() {
    /**
     * These helpers read State.value at the call site, so calling one during composition
     * subscribes that scope to the state.
     */
    private fun uiStateValue(uiState: State<QuizUiState>): QuizUiState = uiState.value

    private fun currentLanguageValue(currentLanguage: State<String>): String = currentLanguage.value

    private fun themeModeValue(themeMode: State<ThemeMode>): ThemeMode = themeMode.value

    private fun soundEnabledValue(soundEnabled: State<Boolean>): Boolean = soundEnabled.value

    private fun hapticsEnabledValue(hapticsEnabled: State<Boolean>): Boolean = hapticsEnabled.value

    private fun musicEnabledValue(musicEnabled: State<Boolean>): Boolean = musicEnabled.value

    private fun autoplayRecitationValue(autoplayRecitation: State<Boolean>): Boolean = autoplayRecitation.value

    private fun streakValue(streak: State<Int>): Int = streak.value

    private fun completedLessonsValue(completedLessons: State<Set<String>>): Set<String> = completedLessons.value

    private fun startedLessonsValue(startedLessons: State<Set<String>>): Set<String> = startedLessons.value

    private fun lessonProgressMapValue(lessonProgressMap: State<Map<String, LessonProgress>>): Map<String, LessonProgress> = lessonProgressMap.value

    private fun totalAnsweredValue(totalAnswered: State<Int>): Int = totalAnswered.value

    private fun totalCorrectValue(totalCorrect: State<Int>): Int = totalCorrect.value

    private fun rawHistoryValue(rawHistory: State<String>): String = rawHistory.value

    private fun userProfileValue(userProfile: State<com.example.auth.UserProfile>): com.example.auth.UserProfile = userProfile.value

    private fun customUsernameValue(customUsername: State<String>): String = customUsername.value

    private fun textScaleValue(textScale: State<Float>): Float = textScale.value

    private fun genderValue(gender: State<String>): String = gender.value

    private fun hasUserKeyValue(hasUserKey: State<Boolean>): Boolean = hasUserKey.value

    private fun voiceFreeUsedValue(voiceFreeUsed: State<Int>): Int = voiceFreeUsed.value

    private fun scholarVoiceValue(scholarVoice: State<String>): String = scholarVoice.value

    private fun syncStateValueOf(syncStateValue: State<SyncState>): SyncState = syncStateValue.value

    private fun syncMessageValueOf(syncMessageValue: State<String>): String = syncMessageValue.value

    private fun lastSyncValueOf(lastSyncValue: State<String>): String = lastSyncValue.value

    private fun previewingVoiceValue(previewingVoice: State<String?>): String? = previewingVoice.value

    private fun signOutStepValue(
        signOutStep: State<com.example.ui.viewmodel.SignOutStep>,
    ): com.example.ui.viewmodel.SignOutStep = signOutStep.value

    fun DisposableEffectScope.lifecycleEffect(
        activity: MainActivity,
        viewModel: QuizViewModel
    ): DisposableEffectResult {
        // Tracks foreground state and syncs whenever the app goes to the background
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // START/STOP bracket visibility, so a dialog that only pauses the activity neither
                // clears the foreground flag nor triggers a sync.
                Lifecycle.Event.ON_START -> viewModel.setAppInForeground(true)
                Lifecycle.Event.ON_STOP -> {
                    viewModel.setAppInForeground(false)
                    // The foreground flag is cleared before the sync starts, so the sync runs with
                    // the app already marked as in the background.
                    viewModel.syncNow()
                }
                else -> { /* no-op */ }
            }
        }
        // A newly added observer is brought up to the current lifecycle state, so ON_START arrives
        // right away if the activity is already started.
        activity.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps an old observer from firing alongside the next
        // one when the effect restarts or leaves composition.
        return onDispose {
            activity.lifecycle.removeObserver(observer)
        }
    }

    fun DisposableEffectScope.systemBarEffect(
        activity: MainActivity,
        isDarkTheme: Boolean
    ): DisposableEffectResult {
        // SystemBarStyle takes packed ARGB ints, so the Compose colors are converted here.
        val lightBg = LightBackground.toArgb()
        val darkBg = DarkBackground.toArgb()
        // The detectDarkMode lambdas return the app's theme flag rather than the system setting,
        // so bar icon contrast follows the in-app theme choice.
        activity.enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT,
                detectDarkMode = { isDarkTheme }
            ),
            navigationBarStyle = SystemBarStyle.auto(
                lightBg,
                darkBg,
                detectDarkMode = { isDarkTheme }
            )
        )
        // Nothing is restored on dispose; the next run calls enableEdgeToEdge again and replaces
        // the previous styles.
        return onDispose { }
    }

    private fun pinchScaleValue(pinchScale: MutableState<Float?>): Float? = pinchScale.value

    /**
     * Writing the value recomposes every scope that has read pinchScale.
     */
    private fun setPinchScale(pinchScale: MutableState<Float?>, value: Float?) {
        pinchScale.value = value
    }

    @Composable
    fun themedContent(
        isDarkTheme: Boolean,
        isUrdu: Boolean,
        currentLanguage: State<String>,
        viewModel: QuizViewModel,
        textScale: State<Float>,
        pinchScale: MutableState<Float?>,
        uiState: State<QuizUiState>,
        activity: MainActivity,
        googleSignedIn: Boolean,
        userProfile: State<com.example.auth.UserProfile>,
        streak: State<Int>,
        themeMode: State<ThemeMode>,
        soundEnabled: State<Boolean>,
        musicEnabled: State<Boolean>,
        completedLessons: State<Set<String>>,
        startedLessons: State<Set<String>>,
        lessonProgressMap: State<Map<String, LessonProgress>>,
        rawHistory: State<String>,
        totalAnswered: State<Int>,
        totalCorrect: State<Int>,
        customUsername: State<String>,
        gender: State<String>,
        hapticsEnabled: State<Boolean>,
        autoplayRecitation: State<Boolean>,
        hasUserKey: State<Boolean>,
        voiceFreeUsed: State<Int>,
        scholarVoice: State<String>,
        syncStateValue: State<SyncState>,
        syncMessageValue: State<String>,
        lastSyncValue: State<String>,
        previewingVoice: State<String?>,
        signOutStep: State<com.example.ui.viewmodel.SignOutStep>
    ) {
        // Reading the language here makes the theme recompose whenever currentLanguage changes.
        IslamicQuizTheme(
            darkTheme = isDarkTheme,
            isUrdu = isUrdu,
            language = currentLanguageValue(currentLanguage)
        ) {
            // Every composable below can reach the view model's sound manager through
            // LocalQuizSounds without it being passed as a parameter.
            CompositionLocalProvider(LocalQuizSounds provides viewModel.soundManager) {
                // State holders are passed unread, so each value is read only where it is used and
                // a change recomposes that reader instead of this whole tree.
                onCreateAppContent(
                    textScale, viewModel, pinchScale, uiState, activity, googleSignedIn,
                    currentLanguage, userProfile, streak, themeMode, soundEnabled, musicEnabled,
                    completedLessons, startedLessons, lessonProgressMap, rawHistory, totalAnswered,
                    totalCorrect, customUsername, gender, hapticsEnabled, autoplayRecitation,
                    hasUserKey, voiceFreeUsed, scholarVoice, syncStateValue, syncMessageValue,
                    lastSyncValue, previewingVoice, signOutStep
                )
            }
        }
    }
}
