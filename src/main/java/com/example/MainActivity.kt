/*
 * Runs the app's single Compose tree. The activity collects every flow from QuizViewModel into
 * state, works out dark mode, layout direction and a text-scaled density, and passes the values
 * down as State objects through a chain of composables. MainScreenContent picks the screen from
 * uiState.currentScreen and keeps a loading overlay up until startup, a minimum splash time and
 * the category load (or its timeout) are all done. It then draws dialogs, a pending crash report
 * and a pinch-size readout on top. The small private functions either read a State's value or
 * forward one UI event to the view model, whose flows then come back as new values. One
 * MutableState holding the live pinch scale is shared by the activity and the gesture callbacks;
 * it overrides the saved text scale until the gesture commits it.
 */
package com.example

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ai.VoiceKeys
import com.example.auth.UserProfile
import com.example.data.storage.LessonProgress
import com.example.data.storage.ThemeMode
import com.example.data.sync.SyncState
import com.example.ui.components.AnswerReviewDialog
import com.example.ui.components.CrashReportDialog
import com.example.ui.components.LocalQuizSounds
import com.example.ui.components.QuizTopBar
import com.example.ui.components.SignOutDialog
import com.example.ui.components.UsernameSelectionDialog
import com.example.ui.components.tapClickSound
import com.example.ui.design.pinchTextZoom
import com.example.ui.screens.CategoriesScreen
import com.example.ui.screens.ChooseUsernameScreen
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.LessonCelebrationScreen
import com.example.ui.screens.PermissionsScreen
import com.example.ui.screens.ProfileScreen
import com.example.ui.screens.QuizScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.WelcomeScreen
import com.example.ui.theme.DarkBackground
import com.example.ui.theme.IslamicQuizTheme
import com.example.ui.theme.LightBackground
import com.example.ui.viewmodel.AnswerReviewRecord
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.MainTab
import com.example.ui.viewmodel.QuizUiState
import com.example.ui.viewmodel.QuizViewModel
import com.example.ui.viewmodel.SignOutStep
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts the app's Compose content: wires the view model's flows to state, derives
 * theme and layout direction, runs the side effects, and provides the scaled density.
 */
class MainActivity : ComponentActivity() {

    /**
     * Sets up crash capture and edge-to-edge drawing, then builds the Compose tree. Everything
     * inside setContent recomposes from the view model's flows, and the view model returned by
     * viewModel() outlives the activity across configuration changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // A crash from now on is saved, and shown on the next start.
        CrashReporter.install(this)
        // The reporter is installed before super.onCreate, so it is already in place for any work
        // the superclass call starts.
        super.onCreate(savedInstanceState)
        // This first call uses the default bar styles; darkThemeEffect calls enableEdgeToEdge
        // again once the app theme is known and replaces them.
        enableEdgeToEdge()
        setContent {
            // viewModel() returns the activity-scoped instance, so every composable below that is
            // given this view model works on the same one.
            val viewModel: QuizViewModel = viewModel()
            // collectAsStateWithLifecycle collects only while the activity is at least STARTED;
            // reading any of these delegated values here recomposes this block when it changes.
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
            // The history arrives as one raw String and is passed down unparsed as rawHistory.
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

            // Sign-in messages from the view model reach the user.
            LaunchedEffect(viewModel) {
                // Keyed on the view model, so one collector starts with this composition and keeps
                // running until it leaves; each message becomes a long Toast on this activity.
                viewModel.authMessages.collect { Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show() }
            }

            // Read once into a plain val so the three sign-in checks below all test the same
            // profile value.
            val userProfile = userProfileState
            // Signed in: authenticated, not anonymous, and not a guest profile
            val googleSignedIn = userProfile.isAuthenticated && 
                                 !userProfile.isAnonymous && 
                                 !userProfile.uid.startsWith("guest_")

            // Theme resolution
            val isSystemDark = isSystemInDarkTheme()
            // SYSTEM follows isSystemInDarkTheme, which changes when the device setting changes;
            // LIGHT and DARK ignore the device. Example: DARK with the device in light mode gives
            // true.
            val isDarkTheme = when (themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> isSystemDark
            }

            // Right-to-left layout for Urdu
            val isUrdu = currentLanguage == "ur"
            // Only the code "ur" flips direction; every other language code, including an unknown
            // one, lays out left to right.
            val layoutDirection = if (isUrdu) LayoutDirection.Rtl else LayoutDirection.Ltr

            // Keyed on Unit, so the lifecycle observer is added once when this content enters
            // composition and removed when it leaves, not on each recomposition.
            androidx.compose.runtime.DisposableEffect(Unit) {
                viewModelEffect(this@MainActivity, viewModel, this)
            }

            // Keyed on isDarkTheme, so each flip of the app theme re-runs enableEdgeToEdge and the
            // bar icons follow the app theme even when it differs from the device's.
            androidx.compose.runtime.DisposableEffect(isDarkTheme) {
                darkThemeEffect(this@MainActivity, isDarkTheme, this)
            }

            // Both one-shot calls run when this content first composes; a recreated activity
            // composes again and runs them again.
            androidx.compose.runtime.LaunchedEffect(Unit) {
                viewModel.expireLapsedStreak()
            }

            androidx.compose.runtime.LaunchedEffect(Unit) {
                viewModel.fetchCurrentAppVersion()
            }

            // Apply the text scale (or an active pinch scale) to the font scale globally
            val baseDensity = LocalDensity.current
            // Holds the live pinch scale, or null when no pinch is in progress; MainScreenContent
            // writes it from the gesture callbacks and reads it for the size pill.
            val pinchScaleState = remember { mutableStateOf<Float?>(null) }
            
            // Reset any active pinch scale when the saved text scale changes
            androidx.compose.runtime.LaunchedEffect(textScale) {
                // When a pinch is committed the saved textScale changes, and this clears the live
                // value; a change from the Settings slider also clears a stale pinch.
                pinchScaleState.value = null
            }
            
            val pinchScale = pinchScaleState.value
            // Example: textScale 1.2 with no pinch gives 1.2; a pinch reporting 1.5 gives 1.5
            // until it is committed or cleared.
            val effectiveScale = pinchScale ?: textScale
            
            val fontScale = baseDensity.fontScale
            // Only the font scale is multiplied, so sp text grows while dp sizes keep the device
            // density. Example: device fontScale 1.1 and effectiveScale 1.2 give 1.32. The keys
            // rebuild the Density when any of the three inputs changes.
            val zoomedDensity = remember(baseDensity.density, fontScale, effectiveScale) {
                Density(baseDensity.density, baseDensity.fontScale * effectiveScale)
            }

            // Both locals are provided above the theme, so every screen, dialog and overlay below
            // uses the chosen direction and the scaled text.
            CompositionLocalProvider(
                androidx.compose.ui.platform.LocalLayoutDirection provides layoutDirection,
                LocalDensity provides zoomedDensity
            ) {
                // The view model's values go on as State, read where they are used.
                contentBody(
                    isDarkTheme, isUrdu, rememberUpdatedState(currentLanguage), viewModel, rememberUpdatedState(textScale), pinchScaleState,
                    rememberUpdatedState(uiState), this@MainActivity, googleSignedIn, rememberUpdatedState(userProfile), rememberUpdatedState(streakCount),
                    rememberUpdatedState(themeMode), rememberUpdatedState(soundEnabled), rememberUpdatedState(musicEnabled), rememberUpdatedState(completedLessons),
                    rememberUpdatedState(startedLessons), rememberUpdatedState(lessonProgressMap), rememberUpdatedState(rawHistory), rememberUpdatedState(totalAnswered),
                    rememberUpdatedState(totalCorrect), rememberUpdatedState(customUsername), rememberUpdatedState(gender), rememberUpdatedState(hapticsEnabled),
                    rememberUpdatedState(autoplayRecitation), rememberUpdatedState(hasUserKey), rememberUpdatedState(voiceFreeUsed), rememberUpdatedState(scholarVoice.orEmpty()),
                    rememberUpdatedState(syncStateValue), rememberUpdatedState(syncMessageValue), rememberUpdatedState(lastSyncValue), rememberUpdatedState(previewingVoice), rememberUpdatedState(signOutStep)
                )
            }
        }
    }

}


    /**
     * Each reader returns a State's current value; because .value is read inside the composable
     * that calls the reader, only that composable is subscribed and recomposes when the value
     * changes.
     */
    private fun readUiState(uiState: State<QuizUiState>): QuizUiState = uiState.value

    private fun currentLanguageOf(currentLanguage: State<String>): String = currentLanguage.value

    private fun themeModeOf(themeMode: State<ThemeMode>): ThemeMode = themeMode.value

    private fun soundEnabledOf(soundEnabled: State<Boolean>): Boolean = soundEnabled.value

    private fun hapticsEnabledOf(hapticsEnabled: State<Boolean>): Boolean = hapticsEnabled.value

    private fun musicEnabledOf(musicEnabled: State<Boolean>): Boolean = musicEnabled.value

    private fun autoplayRecitationOf(autoplayRecitation: State<Boolean>): Boolean = autoplayRecitation.value

    private fun streakOf(streak: State<Int>): Int = streak.value

    private fun completedLessonsValue(completedLessons: State<Set<String>>): Set<String> = completedLessons.value

    private fun startedLessonsValue(startedLessons: State<Set<String>>): Set<String> = startedLessons.value

    private fun lessonProgressMapValue(lessonProgressMap: State<Map<String, LessonProgress>>): Map<String, LessonProgress> = lessonProgressMap.value

    private fun totalAnsweredValue(totalAnswered: State<Int>): Int = totalAnswered.value

    private fun totalCorrectValue(totalCorrect: State<Int>): Int = totalCorrect.value

    private fun rawHistoryValue(rawHistory: State<String>): String = rawHistory.value

    private fun userProfileOf(userProfile: State<com.example.auth.UserProfile>): com.example.auth.UserProfile = userProfile.value

    private fun customUsernameOf(customUsername: State<String>): String = customUsername.value

    private fun textScaleOf(textScale: State<Float>): Float = textScale.value

    private fun genderValue(gender: State<String>): String = gender.value

    private fun hasUserKeyOf(hasUserKey: State<Boolean>): Boolean = hasUserKey.value

    private fun voiceFreeUsedOf(voiceFreeUsed: State<Int>): Int = voiceFreeUsed.value

    private fun scholarVoiceOf(scholarVoice: State<String>): String = scholarVoice.value

    private fun syncStateOf(syncStateValue: State<SyncState>): SyncState = syncStateValue.value

    private fun syncMessageOf(syncMessageValue: State<String>): String = syncMessageValue.value

    private fun lastSyncOf(lastSyncValue: State<String>): String = lastSyncValue.value

    private fun previewingVoiceOf(previewingVoice: State<String?>): String? = previewingVoice.value

    private fun signOutStepOf(
        signOutStep: State<com.example.ui.viewmodel.SignOutStep>,
    ): com.example.ui.viewmodel.SignOutStep = signOutStep.value

    /**
     * Adds one observer to the activity's lifecycle and returns an onDispose result that removes
     * it, so no observer outlives the composition. An observer added to a lifecycle that is
     * already started is replayed ON_START, so the foreground flag is set to true at once.
     */
    private fun viewModelEffect(
        activity: MainActivity,
        viewModel: QuizViewModel,
        scope: DisposableEffectScope
    ): DisposableEffectResult {
        // Tracks foreground state and syncs whenever the app goes to the background
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.setAppInForeground(true)
                // On each stop the flag drops first and then a sync starts, so a sync runs every
                // time the activity stops, including a stop before a configuration change.
                Lifecycle.Event.ON_STOP -> {
                    viewModel.setAppInForeground(false)
                    viewModel.syncNow()
                }
                else -> { /* no-op */ }
            }
        }
        activity.lifecycle.addObserver(observer)
        return scope.onDispose {
            activity.lifecycle.removeObserver(observer)
        }
    }

    /**
     * Re-applies the edge-to-edge bar styles for the app theme. The status bar stays transparent
     * in both modes, and the navigation bar gets the light or dark background color as its scrim.
     * detectDarkMode returns the captured isDarkTheme instead of the device setting, so icon
     * contrast follows the app's choice.
     */
    private fun darkThemeEffect(
        activity: MainActivity,
        isDarkTheme: Boolean,
        scope: DisposableEffectScope
    ): DisposableEffectResult {
        // toArgb turns the theme's Compose colors into the Int form that SystemBarStyle.auto
        // takes.
        val lightBg = LightBackground.toArgb()
        val darkBg = DarkBackground.toArgb()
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
        // Nothing needs undoing, because the next run of the effect sets both bar styles again.
        return scope.onDispose { }
    }

    private fun pinchScaleOf(pinchScale: MutableState<Float?>): Float? = pinchScale.value

    private fun setPinchScale(pinchScale: MutableState<Float?>, value: Float?) {
        pinchScale.value = value
    }

    /**
     * Wraps MainScreenContent in the app theme, which receives the dark flag, the Urdu flag and
     * the language code. Apart from the language, the States pass through unread, so their changes
     * recompose only the composables that read them.
     */
    @Composable
    private fun contentBody(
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
        IslamicQuizTheme(
            darkTheme = isDarkTheme,
            isUrdu = isUrdu,
            language = currentLanguageOf(currentLanguage)
        ) {
            // Every composable below can reach the view model's sound manager through
            // LocalQuizSounds without it being passed as a parameter.
            CompositionLocalProvider(LocalQuizSounds provides viewModel.soundManager) {
                MainScreenContent(
                    activity, viewModel, uiState, currentLanguage, userProfile, customUsername, streak,
                    completedLessons, startedLessons, lessonProgressMap, totalAnswered, totalCorrect, gender,
                    themeMode, soundEnabled, hapticsEnabled, musicEnabled, textScale, pinchScale,
                    autoplayRecitation, rawHistory, syncStateValue, syncMessageValue, lastSyncValue,
                    googleSignedIn, previewingVoice, hasUserKey, scholarVoice, signOutStep, voiceFreeUsed
                )
            }
        }
    }

// The main screen: picks the content for the current screen and draws the dialogs and overlays on top.
@Composable
fun MainScreenContent(
    activity: MainActivity,
    viewModel: QuizViewModel,
    uiState: State<QuizUiState>,
    currentLanguage: State<String>,
    userProfile: State<UserProfile>,
    customUsername: State<String>,
    streak: State<Int>,
    completedLessons: State<Set<String>>,
    startedLessons: State<Set<String>>,
    lessonProgressMap: State<Map<String, LessonProgress>>,
    totalAnswered: State<Int>,
    totalCorrect: State<Int>,
    gender: State<String>,
    themeMode: State<ThemeMode>,
    soundEnabled: State<Boolean>,
    hapticsEnabled: State<Boolean>,
    musicEnabled: State<Boolean>,
    textScale: State<Float>,
    pinchScale: MutableState<Float?>,
    autoplayRecitation: State<Boolean>,
    rawHistory: State<String>,
    syncState: State<SyncState>,
    syncMessage: State<String>,
    lastSync: State<String>,
    googleSignedIn: Boolean,
    previewingVoice: State<String?>,
    hasUserKey: State<Boolean>,
    scholarVoice: State<String>,
    signOutStep: State<SignOutStep>,
    voiceFreeUsed: State<Int>
) {
    // Pinch-to-zoom on the whole screen drives the temporary text size held in pinchScale.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .pinchTextZoom(
                remember(textScale) { { currentPinchScale(pinchScale, textScale) } },
                remember { { scale: Float -> updatePinchScale(pinchScale, scale) } },
                remember(viewModel) { { commitPinchScale(pinchScale, viewModel) } }
            )
            .tapClickSound(viewModel.soundManager)
    ) {
        // System back is handled in-app on every screen except the hub's home tab with no category open.
        val backEnabled = readUiState(uiState).currentScreen == AppScreen.Settings ||
            readUiState(uiState).currentScreen == AppScreen.Quiz ||
            readUiState(uiState).currentScreen == AppScreen.LessonResult ||
            readUiState(uiState).currentScreen == AppScreen.ChooseUsername ||
            readUiState(uiState).currentScreen == AppScreen.MainHub &&
            (readUiState(uiState).activeTab != MainTab.HOME || readUiState(uiState).openCategoryId != null)
        // backEnabled relies on && binding tighter than ||, so the MainHub test pairs with its
        // parenthesised tab check. On the hub's home tab with no category open the handler is off,
        // and the press falls through to the system default. handleBack gets the state as read at
        // press time, and its branches match the screens enabled here.
        BackHandler(enabled = backEnabled) { handleBack(viewModel, readUiState(uiState)) }
        // Minimum splash hold on first render.
        val splashElapsed = remember { mutableStateOf(false) }
        // Keyed on Unit, so the timer starts once when this content enters composition and sets
        // the flag after STARTUP_HOLD_MS.
        LaunchedEffect(Unit) { delay(STARTUP_HOLD_MS); splashElapsed.value = true }
        // Fail-safe for the categories wait: stop waiting after a timeout.
        val categoriesTimedOut = remember { mutableStateOf(false) }
        // Sets the flag after CATEGORIES_TIMEOUT_MS even if the categories never load, so a failed
        // load cannot hold the overlay forever once startup is resolved.
        LaunchedEffect(Unit) { delay(CATEGORIES_TIMEOUT_MS); categoriesTimedOut.value = true }
        // All three must hold. Example: startup resolved at 200 ms and categories loaded at 300 ms
        // give ready at 600 ms, when the hold ends; with the categories still missing it waits
        // until 8000 ms. startupResolved has no timeout here.
        val appReady = readUiState(uiState).startupResolved &&
            startupReady(splashElapsed) &&
            (readUiState(uiState).categoriesLoaded || categoriesReady(categoriesTimedOut))
        // A crash report saved by an earlier run, if any.
        val pendingReport = remember { mutableStateOf(CrashReporter.pending(activity)) }

        // The screen content stays hidden while a crash report is waiting.
        if (appReady && pendingCrashReportOf(pendingReport) == null) {
            // The screen comes only from uiState.currentScreen. Each branch passes the values it
            // needs and turns callbacks into view-model calls through the forwarding functions
            // below.
            when (readUiState(uiState).currentScreen) {
            AppScreen.Permissions -> PermissionsScreen(
                currentLanguage = currentLanguageOf(currentLanguage),
                onFinished = { onPermissionsContinue(viewModel) }
            )

            // The welcome screen takes welcomeAtSignIn from the view model's state rather than
            // keeping that flag itself.
            AppScreen.Welcome -> WelcomeScreen(
                language = currentLanguageOf(currentLanguage),
                onStart = { onWelcomeStart(viewModel) },
                onNameCommit = { name -> onWelcomeName(viewModel, name) },
                onSignIn = { onWelcomeSignIn(viewModel, activity) },
                onSkip = { onWelcomeSkip(viewModel) },
                atSignIn = readUiState(uiState).welcomeAtSignIn
            )

            // The Google fields come from the current profile. A null email becomes an empty
            // string, while displayName and photoUrl pass as they are. onConfirmUsername hands the
            // screen's result callback on to claimUsername.
            AppScreen.ChooseUsername -> ChooseUsernameScreen(
                googleDisplayName = userProfileOf(userProfile).displayName,
                googleEmail = userProfileOf(userProfile).email.orEmpty(),
                photoUrl = userProfileOf(userProfile).photoUrl,
                currentLanguage = currentLanguageOf(currentLanguage),
                onConfirmUsername = { name, done -> onUsernameChosen(viewModel, name, done) },
                onCancel = { onUsernameBack(viewModel) }
            )

            AppScreen.Settings -> {
                // hasBuiltInVoices is true when VoiceKeys.builtIn() returns non-null, checked on
                // each recomposition; syncSignedIn is the googleSignedIn value worked out in
                // onCreate.
                SettingsScreen(
                    language = currentLanguageOf(currentLanguage),
                    onLanguageChange = { language -> onSettingsLanguageChange(viewModel, language) },
                    themeMode = themeModeOf(themeMode),
                    onThemeModeChange = { mode -> onThemeModeChange(viewModel, mode) },
                    soundEnabled = soundEnabledOf(soundEnabled),
                    hapticsEnabled = hapticsEnabledOf(hapticsEnabled),
                    musicEnabled = musicEnabledOf(musicEnabled),
                    autoplayRecitation = autoplayRecitationOf(autoplayRecitation),
                    onToggleSound = { onSoundToggle(viewModel) },
                    onToggleHaptics = { onHapticsToggle(viewModel) },
                    onToggleMusic = { onMusicToggle(viewModel) },
                    onToggleAutoplay = { onAutoplayToggle(viewModel) },
                    textScale = textScaleOf(textScale),
                    onTextScaleChange = { s -> onTextScaleChange(viewModel, s) },
                    onResetTextScale = { onResetTextScale(viewModel) },
                    hasCustomKey = hasUserKeyOf(hasUserKey),
                    voiceFreeUsed = voiceFreeUsedOf(voiceFreeUsed),
                    hasBuiltInVoices = VoiceKeys.builtIn() != null,
                    onCheckKey = { key -> onCheckVoiceKey(viewModel, key) },
                    onClearKey = { onClearVoiceKey(viewModel) },
                    onPreviewVoice = { voice -> onPreviewVoice(viewModel, voice) },
                    previewingScholar = previewingVoiceOf(previewingVoice),
                    scholarVoice = scholarVoiceOf(scholarVoice),
                    onScholarVoiceChange = { voice -> onScholarVoiceChange(viewModel, voice) },
                    syncState = syncStateOf(syncState),
                    syncMessage = syncMessageOf(syncMessage),
                    syncLast = lastSyncOf(lastSync),
                    syncSignedIn = googleSignedIn,
                    onSync = { onSyncClick(viewModel, activity) }
                )
            }

            AppScreen.MainHub -> {
                // Zero contentWindowInsets stops the scaffold from adding system-bar insets of its
                // own, since the outer Box already pads for the navigation bar; the padding it
                // hands to the content then covers the bars' space.
                Scaffold(
                    contentWindowInsets = WindowInsets(0.dp),
                    topBar = {
                        mainHubTopBar(
                            viewModel = viewModel,
                            streak = streakOf(streak),
                            currentLanguage = currentLanguageOf(currentLanguage),
                            themeMode = themeModeOf(themeMode),
                            soundEnabled = soundEnabledOf(soundEnabled),
                            musicEnabled = musicEnabledOf(musicEnabled)
                        )
                    },
                    bottomBar = {
                        mainHubBottomBar(viewModel, readUiState(uiState), currentLanguageOf(currentLanguage))
                    }
                ) { padding ->
                    MainTabContent(
                        activity = activity,
                        viewModel = viewModel,
                        uiState = readUiState(uiState),
                        completedLessons = completedLessons.value,
                        startedLessons = startedLessons.value,
                        lessonProgressMap = lessonProgressMap.value,
                        currentLanguage = currentLanguageOf(currentLanguage),
                        rawHistory = rawHistory.value,
                        streak = streakOf(streak),
                        totalAnswered = totalAnswered.value,
                        totalCorrect = totalCorrect.value,
                        userProfile = userProfileOf(userProfile),
                        customUsername = customUsernameOf(customUsername),
                        gender = gender.value,
                        innerPadding = padding
                    )
                }
            }

            AppScreen.Quiz -> {
                // Both values come from the same state; if either is null this branch draws
                // nothing, and only the overlays show.
                val category = readUiState(uiState).activeCategory
                val lesson = readUiState(uiState).activeLesson
                if (category != null && lesson != null) {
                    // Cap the quiz to a centered column of at most 760dp so it does not stretch across
                    // wide screens.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        Box(modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            // ayahPlayer is the view model's own player, so playback state stays
                            // with the view model. onGameOverRetry restarts the lesson through
                            // retryLesson, and onGameOverSkip returns to the hub.
                            QuizScreen(
                                category = category,
                                lesson = lesson,
                                questionIndex = readUiState(uiState).questionIndex,
                                maxHearts = readUiState(uiState).maxHearts,
                                heartsRemaining = readUiState(uiState).heartsRemaining,
                                score = readUiState(uiState).score,
                                selectedOptionId = readUiState(uiState).selectedOptionId,
                                isAnswerRevealed = readUiState(uiState).isAnswerRevealed,
                                showGameOverDialog = readUiState(uiState).showGameOverDialog,
                                showAiScholarSheet = readUiState(uiState).showAiScholarSheet,
                                language = currentLanguageOf(currentLanguage),
                                onAnswer = { id -> onQuizAnswer(viewModel, id) },
                                onContinue = { onQuizContinue(viewModel) },
                                ayahPlayer = viewModel.ayahPlayer,
                                autoplayRecitation = autoplayRecitationOf(autoplayRecitation),
                                onShowHint = { onQuizHint(viewModel) },
                                onSkip = { onQuizSkip(viewModel) },
                                googleSignedIn = googleSignedIn,
                                onExitLesson = { onQuizExit(viewModel) },
                                onGameOverRetry = { onQuizGameOver(viewModel) },
                                onGameOverRetryRetry = { onOpenReviewDialog(viewModel) },
                                onGameOverSkip = { onHubNavigate(viewModel) },
                                onSignIn = { onSignInClicked(viewModel, activity) }
                            )
                        }
                    }
                }
            }

            AppScreen.LessonResult -> {
                val category = readUiState(uiState).activeCategory
                val lesson = readUiState(uiState).activeLesson
                if (category != null && lesson != null) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        Box(modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            // totalQuestions is the lesson's full question count, so a score of 7
                            // in a 10-question lesson is shown against 10. onContinue opens the
                            // answer review and onDone returns to the hub.
                            LessonCelebrationScreen(
                                category = category,
                                lesson = lesson,
                                score = readUiState(uiState).score,
                                totalQuestions = lesson.questions.size,
                                streak = streakOf(streak),
                                heartsRemaining = readUiState(uiState).heartsRemaining,
                                maxHearts = readUiState(uiState).maxHearts,
                                language = currentLanguageOf(currentLanguage),
                                onContinue = { onOpenReviewDialog(viewModel) },
                                onDone = { onHubNavigate(viewModel) }
                            )
                        }
                    }
                }
            }
            }
        }
        // Loading overlay while startup is not ready; it fades out once it is.
        AnimatedVisibility(
            visible = !appReady,
            enter = EnterTransition.None,
            exit = fadeOut(animationSpec = tween(350))
        ) {
            // Because enter is None, the overlay is already showing on the first frame. Once
            // appReady turns true it fades out over 350 ms while the content appears beneath it,
            // since the overlay is drawn later in the same Box.
            Loading()
        }
        // Sign-out confirmation, driven by the current sign-out step.
        SignOutDialog(
            step = signOutStepOf(signOutStep),
            language = currentLanguageOf(currentLanguage),
            onConfirm = { onSignOutConfirm(viewModel) },
            onCancel = { onSignOutCancel(viewModel) }
        )
        // Shows a saved crash report once startup is ready.
        if (appReady) {
            // The report is read once, when this content first composes. It stays up until onDone
            // clears both the stored report and this state, which also lets the hidden screen
            // content compose.
            pendingCrashReportOf(pendingReport)?.let { report ->
                CrashReportDialog(
                    report = report,
                    language = currentLanguageOf(currentLanguage),
                    onDone = { onCrashReport(activity, pendingReport) }
                )
            }
        }
        // The size readout pill, drawn only while a pinch scale is set.
        pinchScaleOf(pinchScale)?.let { scale ->
            Box(modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 12.dp)) {
                // RoundedCornerShape(50) means 50 percent corners, which gives a pill on any size.
                Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primary, shadowElevation = 6.dp) {
                    // The pill sits top center under the status bar and is drawn after the
                    // screens, so it covers them while a pinch is live.
                    PercentLabel(scale)
                }
            }
        }

        // The review and username dialogs open from flags in the UI state and close through
        // view-model calls, so their visibility lives in the view model.
        if (readUiState(uiState).showReviewDialog) {
            AnswerReviewDialog(
                reviews = readUiState(uiState).answerReviews,
                currentLanguage = currentLanguageOf(currentLanguage),
                onDismiss = { viewModel.onCloseReviewDialog() }
            )
        }

        // Username picker, pre-filled with the custom username or else the profile name.
        if (readUiState(uiState).showUsernameDialog) {
            // Example: a custom username of only spaces counts as blank, so the field starts with
            // the profile's displayName.
            UsernameSelectionDialog(
                initialUsername = customUsernameOf(customUsername).takeIf { it.isNotBlank() } ?: userProfileOf(userProfile).displayName,
                onDismiss = { viewModel.onCloseUsernameDialog() },
                onSave = { name, done -> viewModel.onUpdateUsername(name, done) }
            )
        }
    }
}



    /** The scale actually applied to the UI: the live pinch scale while one is
     *  set, otherwise the persisted text scale. */
    private fun currentPinchScale(pinchScale: MutableState<Float?>, textScale: State<Float>): Float =
        pinchScale.value ?: textScale.value

    /** Stores the live pinch scale reported by the gesture. */
    private fun updatePinchScale(pinchScale: MutableState<Float?>, scale: Float) {
        // A non-null value shows the size pill and overrides the saved scale in the density built
        // in onCreate.
        pinchScale.value = scale
    }

    /** Persists the live pinch scale, if any, into the text-scale setting. */
    private fun commitPinchScale(pinchScale: MutableState<Float?>, viewModel: QuizViewModel) {
        // With no live pinch, nothing is persisted. A stored change also fires the LaunchedEffect
        // keyed on textScale in onCreate, which clears the same state.
        pinchScale.value?.let { viewModel.setTextScale(it) }
        // The size pill goes when the fingers lift, even if the stored scale did not change.
        pinchScale.value = null
    }

    /**
     * Each branch undoes one level, and on the hub a non-home tab goes back to HOME before any
     * open category is closed. Example: HISTORY tab with a category open; the first press selects
     * HOME, and the second closes the category.
     */
    private fun handleBack(viewModel: QuizViewModel, uiState: QuizUiState) {
        when (uiState.currentScreen) {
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
    private fun startupReady(minSplashDone: MutableState<Boolean>): Boolean = minSplashDone.value

    private fun minSplashDoneSet(minSplashDone: MutableState<Boolean>, value: Boolean) {
        minSplashDone.value = value
    }

    private fun categoriesReady(loadWaitOver: MutableState<Boolean>): Boolean = loadWaitOver.value

    private fun loadWaitOverSet(loadWaitOver: MutableState<Boolean>, value: Boolean) {
        loadWaitOver.value = value
    }

    // Last captured crash report.
    private fun pendingCrashReportOf(crashReport: MutableState<String?>): String? = crashReport.value

    private fun crashReportSet(crashReport: MutableState<String?>, value: String?) {
        crashReport.value = value
    }

    /**
     * Most handlers below forward one UI event to one view-model call, so the screens themselves
     * never touch the view model.
     */
    private fun onPermissionsContinue(viewModel: QuizViewModel) {
        viewModel.completePermissionOnboarding()
    }

    private fun onWelcomeStart(viewModel: QuizViewModel) {
        // "Skip" == "I've seen this screen".
        viewModel.markPermissionsOnboarded()
    }

    /**
     * The value from onNameCommit is set as the app language through setLanguage.
     */
    private fun onWelcomeName(viewModel: QuizViewModel, code: String) {
        viewModel.setLanguage(code)
    }

    private fun onWelcomeSignIn(viewModel: QuizViewModel, activity: MainActivity) {
        viewModel.signInWithGoogle(activity)
    }

    /**
     * completeOnboarding is passed to continueAsGuest as a callback, so it runs only if
     * continueAsGuest invokes it, not directly here.
     */
    private fun onWelcomeSkip(viewModel: QuizViewModel) {
        viewModel.continueAsGuest { viewModel.completeOnboarding() }
    }

    /**
     * The screen's result callback reaches claimUsername untouched; the screen gets the success
     * flag and an optional message from it.
     */
    private fun onUsernameChosen(viewModel: QuizViewModel, name: String, onResult: (Boolean, String?) -> Unit) {
        viewModel.claimUsername(name, onResult)
    }

    private fun onUsernameBack(viewModel: QuizViewModel) {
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
    private fun mainHubTopBar(
        viewModel: QuizViewModel,
        streak: Int,
        currentLanguage: String,
        themeMode: ThemeMode,
        musicEnabled: Boolean,
        soundEnabled: Boolean,
    ) {
        // The arguments are passed by name, so the order of musicEnabled and soundEnabled in the
        // signature does not matter here. nextRevisionLabel is passed as null.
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
    private fun mainHubBottomBar(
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




    // Shows the screen of the active tab inside the scaffold's content area
    // and wires its callbacks to the view model.
    @Composable
    private fun MainTabContent(
        activity: MainActivity,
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
        // Applying the scaffold's padding keeps every tab screen between the top and bottom bars.
        Box(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
        when (uiState.activeTab) {
            MainTab.HOME -> {
                // openCategoryId is passed straight through; closeCategory here is the same call
                // the back handler makes on the home tab.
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

            // onGoHome switches tabs rather than screens, so the hub and its bars stay in place.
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
                // Only the size of completedLessons is passed, so the profile gets a count.
                // Example: three finished lesson ids give 3.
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
                    onSignOut = { onSignOutClick(viewModel) },
                    onResetProgress = { onResetProgressClick(viewModel) },
                    onClearHistory = {
                        onClearHistoryClick(viewModel)
                    }
                )
            }
        }
        }
    }



    private fun onGenderSelected(viewModel: QuizViewModel, it: String) {
        viewModel.setGender(it)
    }

    private fun onSignInClicked(viewModel: QuizViewModel, activity: MainActivity) {
        // Passes the activity itself rather than the view model's own scope.
        viewModel.signInWithGoogle(activity)
    }

    // The change dialog opens on the current name.
    private fun onUsernameChanged(viewModel: QuizViewModel, currentName: String) {
        viewModel.openUsernameDialog()
    }

    /**
     * This starts the sign-out flow; the SignOutDialog in MainScreenContent receives each
     * signOutStep, and the flow ends through confirmSignOut or cancelSignOut.
     */
    private fun onSignOutClick(viewModel: QuizViewModel) {
        viewModel.requestSignOut()
    }

    private fun onSettingsLanguageChange(viewModel: QuizViewModel, it: String) {
        viewModel.setLanguage(it)
    }

    private fun onThemeModeChange(viewModel: QuizViewModel, it: ThemeMode) {
        viewModel.setThemeMode(it)
    }

    private fun onSoundToggle(viewModel: QuizViewModel) {
        viewModel.toggleSound()
    }

    private fun onHapticsToggle(viewModel: QuizViewModel) {
        viewModel.toggleHaptics()
    }

    private fun onMusicToggle(viewModel: QuizViewModel) {
        viewModel.toggleMusic()
    }

    private fun onAutoplayToggle(viewModel: QuizViewModel) {
        viewModel.toggleAutoplayRecitation()
    }

    /**
     * Called from the Settings slider; the stored change also clears any live pinch through the
     * LaunchedEffect on textScale.
     */
    private fun onTextScaleChange(viewModel: QuizViewModel, it: Float) {
        viewModel.setTextScale(it)
    }

    /**
     * Shared by the game-over skip and the lesson result's done action, both of which go back to
     * the hub.
     */
    private fun onHubNavigate(viewModel: QuizViewModel) {
        viewModel.navigateTo(AppScreen.MainHub)
    }

    private fun onScholarVoiceChange(viewModel: QuizViewModel, it: String) {
        viewModel.setScholarVoice(it)
    }

    private fun onPreviewVoice(viewModel: QuizViewModel, it: String) {
        viewModel.previewVoice(it)
    }

    private fun onQuizAnswer(viewModel: QuizViewModel, it: String) {
        viewModel.selectOption(it)
    }

    private fun onQuizContinue(viewModel: QuizViewModel) {
        viewModel.nextQuestion()
    }

    /**
     * While uiState.showAiScholarSheet is true, handleBack closes the sheet instead of leaving the
     * quiz.
     */
    private fun onQuizHint(viewModel: QuizViewModel) {
        viewModel.openAiScholarSheet()
    }

    private fun onQuizSkip(viewModel: QuizViewModel) {
        viewModel.closeAiScholarSheet()
    }

    private fun onQuizGameOver(viewModel: QuizViewModel) {
        viewModel.retryLesson()
    }

    private fun onOpenReviewDialog(viewModel: QuizViewModel) {
        viewModel.openReviewDialog()
    }

    /**
     * Makes the same call as a back press in the quiz, so the exit button and system back both
     * save and leave.
     */
    private fun onQuizExit(viewModel: QuizViewModel) {
        viewModel.saveAndExitQuiz()
    }

    private fun onSignOutConfirm(viewModel: QuizViewModel) {
        viewModel.confirmSignOut()
    }

    private fun onSignOutCancel(viewModel: QuizViewModel) {
        viewModel.cancelSignOut()
    }

    /**
     * Clears the report through CrashReporter and nulls the state, which closes the dialog and
     * lets the screen content compose.
     */
    private fun onCrashReport(activity: MainActivity, crashReport: androidx.compose.runtime.MutableState<String?>) {
        CrashReporter.clear(activity)
        crashReport.value = null
    }

    private fun com.example.ui.viewmodel.QuizViewModel.onCloseReviewDialog() {
        closeReviewDialog()
    }

    private fun com.example.ui.viewmodel.QuizViewModel.onCloseUsernameDialog() {
        closeUsernameDialog()
    }

    /**
     * A success closes the dialog before the caller hears the result. A failure keeps the dialog
     * open and passes the error on for it to show.
     */
    private fun com.example.ui.viewmodel.QuizViewModel.onUpdateUsername(newName: String, onResult: (Boolean, String?) -> Unit) {
        updateUsername(newName) { success, err ->
            if (success) closeUsernameDialog()
            onResult(success, err)
        }
    }

    @androidx.compose.runtime.Composable
    private fun PercentLabel(live: Float) {
        // toInt truncates, so 1.25 shows "Text 125%" and 1.999 shows "Text 199%".
        androidx.compose.material3.Text(
            text = "Text ${(live * 100).toInt()}%",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            color = androidx.compose.ui.graphics.Color.White,
            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold
        )
    }

// The splash shows at least this long; the categories are waited for at most this long.
private const val STARTUP_HOLD_MS = 600L
/**
 * Together these bound the loading overlay to between 0.6 and 8 seconds from first composition,
 * once startup is resolved.
 */
private const val CATEGORIES_TIMEOUT_MS = 8_000L

/**
 * 1f is the neutral scale, 100% of the device font scale.
 */
private fun onResetTextScale(viewModel: QuizViewModel) = viewModel.setTextScale(1f)

private fun onCheckVoiceKey(viewModel: QuizViewModel, key: String) {
    // Launched in viewModelScope, so the save continues if Settings leaves composition and is
    // cancelled only when the view model is cleared.
    viewModel.viewModelScope.launch { viewModel.saveUserGeminiKey(key) }
}

private fun onClearVoiceKey(viewModel: QuizViewModel) {
    // Runs in viewModelScope for the same reason as saving a key: the removal is not tied to the
    // Settings screen staying on screen.
    viewModel.viewModelScope.launch { viewModel.removeUserGeminiKey() }
}

// Signed in, the sync runs now; signed out, the sign-in comes first.
private fun onSyncClick(viewModel: QuizViewModel, activity: MainActivity) {
    // The check reads VoiceKeys.googleSignedIn at click time, not the googleSignedIn value passed
    // to Settings as syncSignedIn.
    if (VoiceKeys.googleSignedIn) viewModel.syncNow() else onSignInClicked(viewModel, activity)
}

/**
 * Called from the profile's callbacks; the results come back through the view model's flows to the
 * profile, history and home tabs.
 */
private fun onResetProgressClick(viewModel: QuizViewModel) = viewModel.resetProgress()

private fun onClearHistoryClick(viewModel: QuizViewModel) = viewModel.clearHistory()
