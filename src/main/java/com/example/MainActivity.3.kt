package com.example

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ai.VoiceKeys
import com.example.data.storage.ThemeMode
import com.example.data.sync.SyncState
import com.example.ui.components.AnswerReviewDialog
import com.example.ui.components.CrashReportDialog
import com.example.ui.components.SignOutDialog
import com.example.ui.components.UsernameSelectionDialog
import com.example.ui.components.tapClickSound
import com.example.ui.design.pinchTextZoom
import com.example.ui.screens.ChooseUsernameScreen
import com.example.ui.screens.LessonCelebrationScreen
import com.example.ui.screens.PermissionsScreen
import com.example.ui.screens.QuizScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.WelcomeScreen
import com.example.ui.viewmodel.AnswerReviewRecord
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.MainTab
import com.example.ui.viewmodel.QuizUiState
import com.example.ui.viewmodel.QuizViewModel
import com.example.ui.viewmodel.SignOutStep
import com.example.ui.viewmodel.UserProfile
import kotlinx.coroutines.delay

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
    completedLessons: State<List<String>>,
    startedLessons: State<List<String>>,
    lessonProgressMap: State<Map<String, Float>>,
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
    rawHistory: State<List<AnswerReviewRecord>>,
    syncState: State<SyncState>,
    syncMessage: State<String?>,
    lastSync: State<String?>,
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
        // The hub condition applies only to MainHub, because && binds tighter than ||. On the
        // hub's home tab with no category open, the handler is disabled and back goes to the
        // system default instead of handleBack.
        BackHandler(enabled = backEnabled) { handleBack(viewModel, uiState) }
        // Minimum splash hold on first render.
        val splashElapsed = remember { mutableStateOf(false) }
        // Keyed on Unit, so the hold runs once when this screen enters composition. Recompositions
        // and state changes do not reset it.
        LaunchedEffect(Unit) { delay(STARTUP_HOLD_MS); splashElapsed.value = true }
        // Fail-safe for the categories wait: stop waiting after a timeout.
        val categoriesTimedOut = remember { mutableStateOf(false) }
        // Without this timeout, a categoriesLoaded flag that never turns true would keep the
        // loading overlay up forever. Keyed on Unit, it starts once per entry into composition and
        // is not restarted by recomposition.
        LaunchedEffect(Unit) { delay(CATEGORIES_TIMEOUT_MS); categoriesTimedOut.value = true }
        // All three conditions must hold. Startup must be resolved, the splash hold must have
        // passed, and categories must have either loaded or timed out. Until then the content is
        // not composed at all, and only the loading overlay shows.
        val appReady = readUiState(uiState).startupResolved &&
            startupReady(splashElapsed) &&
            (readUiState(uiState).categoriesLoaded || categoriesReady(categoriesTimedOut))
        // A crash report saved by an earlier run, if any.
        val pendingReport = remember { mutableStateOf(CrashReporter.pending(activity)) }

        // The screen content stays hidden while a crash report is waiting.
        if (appReady && pendingCrashReportOf(pendingReport) == null) {
            when (readUiState(uiState).currentScreen) {
            AppScreen.Permissions -> PermissionsScreen(
                language = currentLanguageOf(currentLanguage),
                onContinue = { onPermissionsContinue(viewModel) }
            )

            // atSignIn comes from ui state, so the welcome flow resumes at the sign-in step after
            // recomposition or a screen change.
            AppScreen.Welcome -> WelcomeScreen(
                language = currentLanguageOf(currentLanguage),
                onStart = { onWelcomeStart(viewModel) },
                onNameCommit = { name -> onWelcomeName(viewModel, name) },
                onSignIn = { onWelcomeSignIn(viewModel, activity) },
                onSkip = { onWelcomeSkip(viewModel) },
                atSignIn = readUiState(uiState).welcomeAtSignIn
            )

            // email can be null in the profile, so an empty string is passed instead.
            AppScreen.ChooseUsername -> ChooseUsernameScreen(
                googleName = userProfileOf(userProfile).displayName,
                googleEmail = userProfileOf(userProfile).email.orEmpty(),
                googlePhotoUrl = userProfileOf(userProfile).photoUrl,
                language = currentLanguageOf(currentLanguage),
                onContinue = { name, gender -> onUsernameChosen(viewModel, name, gender) },
                onBack = { onUsernameBack(viewModel) }
            )

            AppScreen.Settings -> {
                // googleSignedIn is a plain Boolean rather than a State. A change reaches this
                // screen only when the caller recomposes MainScreenContent with a new value.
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
                // Zero content insets stop the Scaffold from adding system bar padding of its own.
                // The outer Box already applies navigationBarsPadding, so the default insets would
                // pad the bottom twice.
                Scaffold(
                    contentWindowInsets = WindowInsets(0.dp),
                    topBar = {
                        mainHubTopBar(
                            viewModel = viewModel,
                            streak = streak,
                            currentLanguage = currentLanguage,
                            themeMode = themeMode,
                            soundEnabled = soundEnabled,
                            musicEnabled = musicEnabled
                        )
                    },
                    bottomBar = {
                        mainHubBottomBar(viewModel, uiState, currentLanguage)
                    }
                ) { padding ->
                    mainHubContent(
                        activity = activity,
                        viewModel = viewModel,
                        uiState = uiState,
                        completedLessons = completedLessons,
                        startedLessons = startedLessons,
                        lessonProgressMap = lessonProgressMap,
                        currentLanguage = currentLanguage,
                        rawHistory = rawHistory,
                        streak = streak,
                        totalAnswered = totalAnswered,
                        totalCorrect = totalCorrect,
                        userProfile = userProfile,
                        customUsername = customUsername,
                        gender = gender,
                        padding = padding
                    )
                }
            }

            AppScreen.Quiz -> {
                val category = readUiState(uiState).activeCategory
                val lesson = readUiState(uiState).activeLesson
                // With no active category or lesson, this branch draws nothing and the screen
                // stays empty. The back handler is still enabled for Quiz.
                if (category != null && lesson != null) {
                    // Cap the quiz to a centered column of at most 760dp so it does not stretch across
                    // wide screens.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        // widthIn caps the width first, and fillMaxSize then fills only up to that
                        // cap. On a 600dp-wide phone the quiz uses all 600dp, while on a 1200dp
                        // tablet it is 760dp wide and centered.
                        Box(modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(), contentAlignment = Alignment.TopStart) {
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
                                onExitLesson = { onQuizExit(viewModel, activity) },
                                onGameOverRetry = { onQuizGameOver(viewModel) },
                                onGameOverRetryRetry = { onQuizRetry(viewModel) },
                                onGameOverSkip = { onQuizClose(viewModel) }
                            )
                        }
                    }
                }
            }

            AppScreen.LessonResult -> {
                val category = readUiState(uiState).activeCategory
                val lesson = readUiState(uiState).activeLesson
                // As with Quiz, a missing category or lesson leaves this screen empty.
                if (category != null && lesson != null) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        // Uses the same 760dp centered column as the quiz, so the result lines up
                        // with the lesson it follows.
                        Box(modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            // totalQuestions is the lesson's full question count, not the number
                            // answered. Score is therefore shown against every question in the
                            // lesson.
                            LessonCelebrationScreen(
                                category = category,
                                lesson = lesson,
                                score = readUiState(uiState).score,
                                totalQuestions = lesson.questions.size,
                                streak = streakOf(streak),
                                heartsRemaining = readUiState(uiState).heartsRemaining,
                                maxHearts = readUiState(uiState).maxHearts,
                                language = currentLanguageOf(currentLanguage),
                                onContinue = { onCelebrationContinue(viewModel) },
                                onDone = { onCelebrationDone(viewModel) }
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
            // The Box draws its children in order, so this overlay covers any content composed
            // above. Enter is None, so it is visible from the first frame. Exit fades over 350 ms
            // once appReady turns true.
            Loading()
        }
        // Sign-out confirmation, driven by the current sign-out step.
        SignOutDialog(
            step = signOutStepOf(signOutStep),
            language = currentLanguageOf(currentLanguage),
            onConfirm = { onSignOutConfirm(viewModel) },
            onDismiss = { onSignOutCancel(viewModel) }
        )
        // Shows a saved crash report once startup is ready.
        if (appReady) {
            // This dialog appears only once appReady is true, and the screen content stays hidden
            // while the report is pending. The content reappears only after pendingReport's value
            // becomes null.
            pendingCrashReportOf(pendingReport)?.let { report ->
                CrashReportDialog(
                    detail = report,
                    language = currentLanguageOf(currentLanguage),
                    onReport = { onCrashReport(activity, pendingReport) }
                )
            }
        }
        // The size readout pill, drawn only while a pinch scale is set.
        pinchScaleOf(pinchScale)?.let { scale ->
            Box(modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 12.dp)) {
                // RoundedCornerShape(50) is a 50 percent corner radius, which turns the surface
                // into a pill whatever its size.
                Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primary, shadowElevation = 6.dp) {
                    pinchOverlay(scale)
                }
            }
        }

        // Composed after the pinch pill, so within this Box it sits above it.
        if (readUiState(uiState).showReviewDialog) {
            AnswerReviewDialog(
                reviews = readUiState(uiState).answerReviews,
                language = currentLanguageOf(currentLanguage),
                onDismiss = { onReviewDismiss(viewModel) }
            )
        }

        // Username picker, pre-filled with the custom username or else the profile name.
        if (readUiState(uiState).showUsernameDialog) {
            // A blank custom username falls back to the profile display name. For example, "" or "
            // " pre-fills the profile name, while "amir" pre-fills "amir".
            UsernameSelectionDialog(
                googleName = customUsernameOf(customUsername).takeIf { it.isNotBlank() } ?: userProfileOf(userProfile).displayName,
                onDismiss = { onUsernameDismiss(viewModel) },
                onConfirm = { name, g -> onUsernameSubmit(viewModel, name, g) }
            )
        }
    }
}
