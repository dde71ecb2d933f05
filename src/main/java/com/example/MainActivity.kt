package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.storage.ThemeMode
import com.example.ui.viewmodel.QuizViewModel

/**
 * Hosts the app's Compose content: wires the view model's flows to state, derives
 * theme and layout direction, runs the side effects, and provides the scaled density.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val viewModel: QuizViewModel = viewModel()
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            val currentLanguage by viewModel.currentLanguage.collectAsStateWithLifecycle()
            
            val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
            val soundEnabled by viewModel.soundEnabled.collectAsStateWithLifecycle()
            val hapticsEnabled by viewModel.hapticsEnabled.collectAsStateWithLifecycle()
            val musicEnabled by viewModel.musicEnabled.collectAsStateWithLifecycle()
            val autoplayRecitation by viewModel.autoplayRecitation.collectAsStateWithLifecycle()
            val streakCount by viewModel.streakCount.collectAsStateWithLifecycle()
            val completedLessons by viewModel.completedLessons.collectAsStateWithLifecycle()
            val startedLessons by viewModel.startedLessons.collectAsStateWithLifecycle()
            val lessonProgressMap by viewModel.lessonProgressMap.collectAsStateWithLifecycle()
            val totalAnswered by viewModel.totalAnswered.collectAsStateWithLifecycle()
            val totalCorrect by viewModel.totalCorrect.collectAsStateWithLifecycle()
            val rawHistory by viewModel.quizHistory.collectAsStateWithLifecycle()
            val userProfileState by viewModel.userProfile.collectAsStateWithLifecycle()
            
            val customUsername by viewModel.customUsername.collectAsStateWithLifecycle()
            val textScale by viewModel.textScale.collectAsStateWithLifecycle()
            val gender by viewModel.gender.collectAsStateWithLifecycle()

            val hasUserKey by viewModel.hasUserGeminiKey.collectAsStateWithLifecycle()
            val voiceFreeUsed by viewModel.voiceFreeUsed.collectAsStateWithLifecycle()
            val scholarVoice by viewModel.scholarVoice.collectAsStateWithLifecycle()

            val syncStateValue by viewModel.syncState.collectAsStateWithLifecycle()
            val syncMessageValue by viewModel.syncMessage.collectAsStateWithLifecycle()
            val lastSyncValue by viewModel.lastSyncTime.collectAsStateWithLifecycle()
            val previewingVoice by viewModel.previewingVoice.collectAsStateWithLifecycle()
            val signOutStep by viewModel.signOutStep.collectAsStateWithLifecycle()

            val userProfile = userProfileState
            // Signed in: authenticated, not anonymous, and not a guest profile
            val googleSignedIn = userProfile.isAuthenticated && 
                                 !userProfile.isAnonymous && 
                                 !userProfile.uid.startsWith("guest_")

            // Theme resolution
            val isSystemDark = isSystemInDarkTheme()
            // SYSTEM follows isSystemInDarkTheme, which recomposes when the device setting
            // changes.
            val isDarkTheme = when (themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> isSystemDark
            }

            // Right-to-left layout for Urdu
            val isUrdu = currentLanguage == "ur"
            // Only the exact code "ur" selects right-to-left; every other value is left-to-right.
            val layoutDirection = if (isUrdu) LayoutDirection.Rtl else LayoutDirection.Ltr

            // Keyed on Unit, so it runs once while this content is composed. The helper must
            // return the DisposableEffectResult, which is why it receives this scope.
            androidx.compose.runtime.DisposableEffect(Unit) {
                viewModelEffect(this@MainActivity, viewModel, this)
            }

            // Keyed on isDarkTheme, so the previous effect is disposed and a new one started each
            // time the resolved theme flips.
            androidx.compose.runtime.DisposableEffect(isDarkTheme) {
                darkThemeEffect(this@MainActivity, isDarkTheme, this)
            }

            // Unit key: runs on first composition only, not on recomposition; it runs again after
            // activity recreation.
            androidx.compose.runtime.LaunchedEffect(Unit) {
                viewModel.checkSunMeetDate()
            }

            androidx.compose.runtime.LaunchedEffect(Unit) {
                viewModel.fetchCurrentAppVersion()
            }

            // Apply the text scale (or an active pinch scale) to the font scale globally
            val baseDensity = LocalDensity.current
            // Plain remember survives recomposition but not activity recreation, so a pinch scale
            // is lost on rotation.
            val pinchScaleState = remember { mutableStateOf<Float?>(null) }
            
            // Reset any active pinch scale when the saved text scale changes
            androidx.compose.runtime.LaunchedEffect(textScale) {
                // Dropping the pinch value here lets a newly saved textScale take effect at once
                // instead of staying hidden behind an old pinch.
                pinchScaleState.value = null
            }
            
            val pinchScale = pinchScaleState.value
            // While a pinch value is non-null it overrides the saved scale; null falls back to
            // textScale.
            val effectiveScale = pinchScale ?: textScale
            
            val fontScale = baseDensity.fontScale
            // Keyed on the inputs it reads, so a new Density is built only when one changes.
            // Example: system fontScale 1.0 with textScale 1.2 gives 1.2; an active pinch of 1.5
            // gives 1.5 instead, since the system scale is multiplied rather than replaced.
            val zoomedDensity = remember(baseDensity.density, fontScale, effectiveScale) {
                Density(baseDensity.density, baseDensity.fontScale * effectiveScale)
            }

            // Everything inside contentBody sees this direction and scaled density.
            CompositionLocalProvider(
                androidx.compose.ui.platform.LocalLayoutDirection provides layoutDirection,
                LocalDensity provides zoomedDensity
            ) {
                contentBody(
                    isDarkTheme, isUrdu, currentLanguage, viewModel, textScale, pinchScaleState,
                    uiState, this@MainActivity, googleSignedIn, userProfile, streakCount,
                    themeMode, soundEnabled, musicEnabled, completedLessons, startedLessons,
                    lessonProgressMap, rawHistory, totalAnswered, totalCorrect,
                    customUsername, gender, hapticsEnabled, autoplayRecitation,
                    hasUserKey, voiceFreeUsed, scholarVoice,
                    syncStateValue, syncMessageValue, lastSyncValue, previewingVoice, signOutStep
                )
            }
        }
    }

}
