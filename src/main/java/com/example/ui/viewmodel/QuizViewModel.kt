package com.example.ui.viewmodel

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ai.GeminiRealisticVoiceService
import com.example.ai.LiveProtocol
import com.example.ai.LiveWarmup
import com.example.ai.VoiceKeys
import com.example.analytics.QuizAnalyticsService
import com.example.audio.AyahAudioPlayer
import com.example.audio.QuizSoundManager
import com.example.audio.SfxCue
import com.example.audio.VoicePreviewPlayer
import com.example.auth.AppSignature
import com.example.auth.FirebaseAuthManager
import com.example.auth.UserProfile
import com.example.data.model.QuizCategory
import com.example.data.model.QuizLesson
import com.example.data.model.QuizRules
import com.example.data.repository.QuizRepository
import com.example.data.storage.LessonProgress
import com.example.data.storage.ThemeMode
import com.example.data.storage.UserPreferences
import com.example.data.sync.FirestoreSyncRepository
import com.example.data.sync.PullResult
import com.example.data.sync.SyncMerge
import com.example.data.sync.SyncState
import com.example.data.sync.UserDocPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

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
    internal var pulledUid: String? = null

    private val repository = QuizRepository(application)
    internal val preferences = UserPreferences(application)
    val soundManager = QuizSoundManager(application)
    // Recitation player; notified whenever playback becomes active or inactive.
    val ayahPlayer = AyahAudioPlayer(application) { onAyahPlayerActive(it) }
    // Voice preview player (Settings), separate from the recitation player above.
    private val voicePreview = VoicePreviewPlayer(application) { onVoicePreviewActive(it) }
    val previewingVoice: StateFlow<String?> = voicePreview.playing
    val authManager = FirebaseAuthManager(application)
    internal val syncRepository = FirestoreSyncRepository(application)
    private val analytics = QuizAnalyticsService(application)

    internal val _uiState = MutableStateFlow(QuizUiState())
    val uiState: StateFlow<QuizUiState> = _uiState.asStateFlow()

    /**
     * Eager sharing keeps the values that the toggles and startLesson read synchronously current,
     * whether or not a screen collects them. WhileSubscribed(5_000) keeps the others' upstream
     * alive for 5 s after the last collector leaves.
     */
    val currentLanguage: StateFlow<String> = preferences.languageFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "en")

    // Theme picker value (SYSTEM / LIGHT / DARK); SYSTEM until the user chooses one.
    val themeMode: StateFlow<ThemeMode> = preferences.themeModeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.SYSTEM)
    val soundEnabled = preferences.soundEnabledFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    /**
     * The streak reads 1 until the stored value arrives.
     */
    val streakCount = preferences.streakFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1)
    val lastPlayedDate = preferences.lastPlayedDateFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    val completedLessons = preferences.completedLessonsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val startedLessons = preferences.startedLessonsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())
    val lessonProgressMap: StateFlow<Map<String, LessonProgress>> = preferences.lessonProgressMapFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    // Settings exposed to the UI.
    val hapticsEnabled = preferences.hapticsEnabledFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    val musicEnabled = preferences.musicEnabledFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)
    // Read-mode preference: autoplay recitation when a verse opens. Off by default.
    val autoplayRecitation = preferences.autoplayRecitationFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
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

    /**
     * Initializers and init blocks run in textual order, and the collectors in init start at once,
     * so everything they touch is declared above it. The lazy delegate is built on first access.
     */
    private val voicePrefetcher by lazy { createVoicePrefetcher() }
    private val prefetchedGreetingLanguages: MutableSet<String> = mutableSetOf()

    // Cohort gender; "" until the user chooses one.
    val gender: StateFlow<String> = preferences.genderFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")
    /**
     * A whitespace-only key counts as no key, which matches the trimmed value passed to VoiceKeys.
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
    internal val _authMessages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val authMessages: SharedFlow<String> = _authMessages.asSharedFlow()

    private val _signOutStep = MutableStateFlow<SignOutStep>(SignOutStep.Idle)
    val signOutStep: StateFlow<SignOutStep> = _signOutStep.asStateFlow()

    private val syncMutex = Mutex()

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
                VoiceKeys.userKey = key.trim().ifBlank { null }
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

            // introSeen() is only queried on a first launch. On every other launch welcomeAtSignIn stays
            // false.
            val atSignIn = if (isFirstLaunch) preferences.introSeen() else false

            // Launch destination: first install (nothing completed or answered yet) → Welcome;
            // otherwise Permissions until they are onboarded, then MainHub.
            val landingScreen = if (isFirstLaunch) AppScreen.Welcome
                 else if (perms) AppScreen.MainHub else AppScreen.Permissions
            // startupResolved turns true only after all the reads above finish. Until then the UI has the
            // default QuizUiState.
            _uiState.update { it.copy(
                startupResolved = true,
                currentScreen = landingScreen,
                welcomeAtSignIn = atSignIn,
            ) }
        }
    }

    init {
        // Push settings changes to Firestore, skipping the initial value.
        viewModelScope.launch {
            preferences.settingsUpdatedFlow.drop(1).collect { pushProgress() }
        }
    }

    init {
        // دمج تقدم الكلاود (الدروس المكتملة) مع الأجهزة الأخرى، فقط لمن لديه حساب حقيقي
        authManager.profileState
            .onEach { profile ->
                if (!profile.isGuest) {
                    // Every profile emission calls this. The pulledUid check turns repeat calls
                    // for the same uid into no-ops.
                    pullAndMergeRemote()
                }
            }
            .launchIn(viewModelScope)

        // دفع التقدم للكلاود بعد ثانيتين من كل تغيير في الدروس المكتملة.
        // fast path: فحص hash sync قبل أي نداء شبكي → pass سريع.
        completedLessons.onEach {
            // onEach runs each emission to completion, so every change still pushes after its own
            // 2s wait. The hash check makes repeat pushes of the same content cheap. The initial
            // emptySet emission also triggers one push. This collector keeps completedLessons
            // subscribed for the whole viewModelScope.
            delay(2000)
            pushProgress()
        }.launchIn(viewModelScope)

    }

    /**
     * يسحب تقدم المستخدم من Firebase ويدمجه مع الجهاز.
     * يُرجع true عند النجاح أو عند عدم الحاجة لسحب (ضيف أو سُحب مسبقاً)،
     * وfalse عند فشل فعلي يستحق إعادة المحاولة لاحقاً.
     */
    suspend fun pullAndMergeRemote(): Boolean {
        // A uid is pulled at most once per ViewModel. A new uid gets pulled again.
        if (pulledUid == authManager.profileState.value.uid) return true

        // Blank and "guest_" uids return true because there is nothing to retry. pushProgress
        // returns false for the same uids.
        val uid = authManager.profileState.value.uid.takeUnless { it.isBlank() || it.startsWith("guest_") }
            ?: return true // لا حساب حقيقي، لا شيء يُسحب — محاولة مستقبلية غير مطلوبة
        return when (val result = syncRepository.pullRemote(uid)) {
            is PullResult.Found -> {
                val d = result.data
                val cloudIsV2 = d.schemaVersion >= 2
                // تنظيف الهاش المحفوظ لمستند بنسخة schema قديمة لإجبار الإرسال
                if (!cloudIsV2) {
                    // Clearing the stored hash stops the next push from taking the fast path, so
                    // the document is rewritten.
                    preferences.setLastSyncedHash("")
                }
                // Merge cloud Voice Lite usage first.
                preferences.mergeVoiceFreeUsed(d.voiceFreeUsed)
                preferences.mergeRemoteProgress(
                    remoteStreak           = d.streak,
                    remoteTotalAnswered    = d.totalAnswered,
                    remoteTotalCorrect     = d.totalCorrect,
                    remoteLastPlayedDate   = d.lastPlayedDate,
                    remoteCompletedLessons = d.completedLessons,
                    remoteStartedLessons   = d.startedLessons,
                    remoteUsername         = d.username
                )
                preferences.mergeLessonProgress(d.lessonProgress)
                preferences.mergeHistory(d.history)
                preferences.applyRemoteSettings(d.settings, d.gender, d.aiKey)
                // pulledUid is set only after every merge has finished. If a merge throws, the
                // next call pulls again.
                pulledUid = authManager.profileState.value.uid
                true
            }
            PullResult.NotFound -> {
                // حساب بلا مستند في السحابة: نُفرغ الهاش لإجبار الدفع التالي
                preferences.setLastSyncedHash("")
                pulledUid = authManager.profileState.value.uid
                true // لا يوجد شيء بالسحابة — سيُنشئ pushProgress المستند
            }
            is PullResult.Error -> false // فشل عابر (لا إنترنت/صلاحيات) — تُعاد المحاولة
        }
    }

    /**
     * يدفع تقدم الجهاز للسحابة، بعد سحب تقدم الحساب أولاً إن لم يُسحب في هذه الجلسة.
     * يُرجع true عند نجاح الدفع أو عند تطابق الـ hash مع آخر مزامنة، وfalse للضيف أو عند الفشل.
     *
     * Anti-hammer: يُحفظ hash الـ payload الأخير بعد نجاح الدفع؛ وعند rulesOutdated يُحفظ بالبادئة "L:".
     * إذا تطابق الـ hash الحالي مع المحفوظ → skip فوري بدون نداء Firestore.
     */
    suspend fun pushProgress(): Boolean {
        // The mutex lets only one push run at a time. pullAndMergeRemote does not take it.
        return syncMutex.withLock {
            val profile = authManager.profileState.value
            val uid = profile.uid
            if (uid.isBlank() || uid.startsWith("guest_")) return false
// لو push أسبق pull — نسحب التقدم الموجود أولاً
            if (uid != pulledUid) {
                val pull = syncRepository.pullRemote(uid)
                when (pull) {
                    is PullResult.Found -> {
                        // تنظيف الهاش المحفوظ لمستند بنسخة schema قديمة لإجبار الإرسال
                        if (pull.data.schemaVersion < 2) {
                            preferences.setLastSyncedHash("")
                        }
                        preferences.mergeVoiceFreeUsed(pull.data.voiceFreeUsed)
                        preferences.mergeRemoteProgress(
                            pull.data.streak,
                            pull.data.totalAnswered,
                            pull.data.totalCorrect,
                            pull.data.lastPlayedDate,
                            pull.data.completedLessons,
                            pull.data.startedLessons,
                            pull.data.username
                        )
                        preferences.mergeLessonProgress(pull.data.lessonProgress)
                        preferences.mergeHistory(pull.data.history)
                        preferences.applyRemoteSettings(pull.data.settings, pull.data.gender, pull.data.aiKey)
                        pulledUid = uid
                    }
                    PullResult.NotFound -> {
                        // مستخدم كلاود بدون مستند → ليس له شيء لسحبه، الدفع يبنيه لاحقاً
                        preferences.setLastSyncedHash("")
                        pulledUid = uid
                    }
                    is PullResult.Error -> return false
                }
            }

            val streak = preferences.streakFlow.first()
            val answered = preferences.totalAnsweredFlow.first()
            val correct = preferences.totalCorrectFlow.first()
            val lastDate = preferences.lastPlayedDateFlow.first()
            val completed = preferences.completedLessonsFlow.first()
            val started = preferences.startedLessonsFlow.first()
            val lp = preferences.lessonProgressMapFlow.first()
            val histRaw = preferences.quizHistoryFlow.first()
            // History is one string separated by ";;;". Blank pieces are dropped and at most the
            // first 100 entries are kept. For example, "a;;;;;;b" becomes ["a", "b"].
            val history = histRaw.split(";;;").filter { it.isNotBlank() }.take(SyncMerge.HISTORY_CAP)
            val username = preferences.usernameFlow.first()
            // A null email is sent as "".
            val email = profile.email ?: ""
            val displayName = profile.displayName
            val photoUrl = profile.photoUrl
            val userGender = preferences.genderFlow.first()
            val settings = preferences.syncedSettings()
            val voiceFreeUsed = preferences.voiceFreeUsed()
            val userAiKey = preferences.userGeminiKey()
            val currentPayload = UserDocPayload(
                uid, streak, answered, correct, lastDate, completed, started, lp, history, username, email, displayName, photoUrl, userGender, settings, voiceFreeUsed, userAiKey
            )
            // Hash = uid + content fingerprint (Double-UID Lock).
            // نُضمّن الـ uid ليُفشل أي transition A → B فوري ويُجبر re-push.
            val currentHash = "$uid:${currentPayload.fingerprint()}"

            // The uid prefix means a hash stored under another account never matches. For example,
            // "A:fp" does not match "B:fp", so switching accounts always pushes.
            val lastSynced = preferences.lastSyncedHash()

            // Fast-path: كان الـ payload مدمجاً بالكلاود → skip.
            if (lastSynced == currentHash) {
                return@withLock true
            }
            // Fast-path: كان الـ legacy تجاوز مؤكد لهذا payload في هذه الجلسة → skip.
            if (lastSynced == "L:$currentHash" && legacyTriedKey == currentHash) {
                return@withLock true
            }

            // الـ legacyHistoryTs يُقرأ من الـ preferences.
            val legacyTs = preferences.legacyHistoryTs()
            val res = syncRepository.pushUserDoc(currentPayload, legacyTs)

            // When res.ok is false, the stored hash is left as is, so the next trigger tries
            // again.
            if (res.ok && !res.rulesOutdated) {
                // تم الدمج بنجاح قياسي
                preferences.setLastSyncedHash(currentHash)
            } else if (res.ok) {
                // الدفع نجح لكن القواعد قديمة (rulesOutdated) → توقف المحاولات لهذا الـ payload.
                legacyTriedKey = currentHash
                preferences.setLastSyncedHash("L:$currentHash")

                // حفظ الـ legacyHistoryTs المُرجع من الـ repo.
                if (res.legacyHistoryTs > 0L) {
                    preferences.setLegacyHistoryTs(res.legacyHistoryTs)
                }
            }

            return@withLock res.ok
        }
    }

    override fun onCleared() {
        super.onCleared()
        // قتل الأصوات وتحرير الذاكرة العالقة
        ayahPlayer.release()
        voicePreview.stop()
        soundManager.release()
        // voicePrefetcher is lazy, so reading it here would build a new instance just to release
        // it. Only release it if it may have been used, which is when greeting languages were
        // recorded.
        if (prefetchedGreetingLanguages.isNotEmpty()) {
            voicePrefetcher.release()
        }
    }

    fun markPermissionsOnboarded() {
        viewModelScope.launch {
            preferences.setPermissionsOnboarded(true)
        }
    }

    fun completePermissionOnboarding() {
        viewModelScope.launch {
            preferences.setPermissionsOnboarded(true)
            // Route returning users straight to the hub.
            val completed = preferences.onboardingCompletedFlow.first() ||
                preferences.completedLessonsFlow.first().isNotEmpty() ||
                preferences.totalAnsweredFlow.first() > 0
            // Any one sign of earlier use (onboarding done, a finished lesson or an answered
            // question) skips the welcome screen.
            navigateTo(if (completed) AppScreen.MainHub else AppScreen.Welcome)
        }
    }

    fun completeOnboarding() {
        viewModelScope.launch {
            preferences.setOnboardingCompleted(true)
            // The welcome's permission stage stands for the Permissions screen.
            preferences.setPermissionsOnboarded(true)
            preferences.setIntroSeen()
        }
        // Navigation does not wait for the launched writes, so the hub can show before onboarding
        // is saved.
        navigateTo(AppScreen.MainHub)
    }

    fun setAppInForeground(foreground: Boolean) {
        soundManager.setAppInForeground(foreground)
    }

    private fun loadCategories() {
        viewModelScope.launch(Dispatchers.IO) {
            // Written from test code and read on the IO thread, which is why the field is
            // volatile; zero skips the wait.
            if (datasetLoadDelayForTests > 0L) delay(datasetLoadDelayForTests)
            var loadedCategories = emptyList<QuizCategory>()
            // Up to three attempts, waiting longer after each empty result.
            for (attempt in 1..3) {
                loadedCategories = try {
                    repository.getCategories()
                } catch (e: Exception) {
                    Log.e("QuizViewModel", "dataset load failed", e)
                    emptyList()
                }
                if (loadedCategories.isNotEmpty()) break
                delay(attempt * 500L)
            }
            // categoriesLoaded becomes true even when every attempt failed, so the UI must handle
            // an empty category list.
            _uiState.update { s ->
                s.copy(
                    categories = loadedCategories,
                    categoriesLoaded = true,
                    // Build the shuffled deck once, when the categories are loaded.
                    deckOrder = QuizRules
                        .shuffledDeck(loadedCategories.map { it.id }),
                )
            }
        }
    }

    fun resolveCategoryName(identifier: String, lang: String): String {
        return repository.resolveCategoryName(identifier, lang)
    }

    fun navigateTo(screen: AppScreen) {
        val previous = _uiState.value.currentScreen
        // Navigation sounds: starting a quiz, opening Settings and going back to
        // the hub. Arrivals at the hub from onboarding screens play no sound.
        val realBack = previous != AppScreen.MainHub && previous != AppScreen.Welcome &&
            previous != AppScreen.ChooseUsername && previous != AppScreen.Permissions
        when {
            // Only entering the quiz from another screen plays START; navigating to the quiz while
            // already on it stays silent.
            screen == AppScreen.Quiz && previous != AppScreen.Quiz -> soundManager.playCue(SfxCue.START)
            // Settings plays POP every time, even when it is already showing.
            screen == AppScreen.Settings -> soundManager.playCue(SfxCue.POP)
            screen == AppScreen.MainHub && realBack ->
                soundManager.playCue(SfxCue.BACK)
        }
        ayahPlayer.stop() // never recite across a screen transition
        // Quiz mode stays on for the lesson result screen as well as the quiz itself.
        soundManager.setQuizScreenActive(screen == AppScreen.Quiz || screen == AppScreen.LessonResult)
        _uiState.update { it.copy(currentScreen = screen) }
    }

    fun openCategory(categoryId: String) {
        soundManager.playCue(SfxCue.POP)
        _uiState.update { it.copy(openCategoryId = categoryId) }
    }

    fun closeCategory() {
        soundManager.playCue(SfxCue.BACK)
        _uiState.update { it.copy(openCategoryId = null) }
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
                currentScreen = AppScreen.Quiz,
                activeCategory = category,
                activeLesson = lesson,
                questionIndex = startQIndex,
                maxHearts = maxHearts,
                heartsRemaining = startHearts,
                score = startScore,
                selectedOptionId = null,
                isAnswerRevealed = false,
                showGameOverDialog = false,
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
                    answered = state.questionIndex + 1,
                    total = lesson.questions.size
                )
            }
        }

        _uiState.update {
            it.copy(
                selectedOptionId = optionId,
                isAnswerRevealed = true,
                heartsRemaining = nextHearts,
                score = nextScore,
                showGameOverDialog = isGameOver,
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

    fun saveAndExitQuiz() {
        val state = _uiState.value
        val lesson = state.activeLesson
        // Progress is saved only while hearts remain and the index is in range; navigation to
        // MainHub happens either way.
        if (lesson != null && state.heartsRemaining > 0 && state.questionIndex < lesson.questions.size) {
            viewModelScope.launch {
                // A revealed answer is already scored, so the lesson resumes at the next question.
                val progress = LessonProgress(
                    lessonId = lesson.lessonId,
                    questionIndex = if (state.isAnswerRevealed) state.questionIndex + 1 else state.questionIndex,
                    score = state.score,
                    heartsRemaining = state.heartsRemaining,
                    maxHearts = state.maxHearts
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
                    selectedOptionId = null,
                    isAnswerRevealed = false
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
                    score = state.score,
                    total = lesson.questions.size,
                    categoryName = activeCat?.id ?: "c1"
                )
                // Cancelled after recordLessonCompleted, so the immediate push below already
                // carries the completion and a pending debounced push would only repeat it.
                autoSyncJob?.cancel()
                pushProgress()
            }
            analytics.logLessonComplete(
                category = activeCat?.id ?: "c1",
                lessonId = lesson.lessonId,
                score = state.score,
                totalQuestions = lesson.questions.size,
                heartsRemaining = state.heartsRemaining
            )
            soundManager.setMusicSuspended(false)
            soundManager.playComplete()
            _uiState.update {
                it.copy(
                    currentScreen = AppScreen.LessonResult,
                    isAnswerRevealed = false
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
        _uiState.update { it.copy(showReviewDialog = true) }
    }

    fun closeReviewDialog() {
        _uiState.update { it.copy(showReviewDialog = false) }
    }

    fun openUsernameDialog() {
        _uiState.update { it.copy(showUsernameDialog = true) }
    }

    fun closeUsernameDialog() {
        _uiState.update { it.copy(showUsernameDialog = false) }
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

    /** Master sound toggle: switches sound effects + music together. */
    fun toggleMasterSound() {
        viewModelScope.launch {
            // Both switch on only when sound and music are both off; if either is on, both go off
            // (sound on and music off gives both off).
            val turnOn = !soundEnabled.value && !musicEnabled.value
            preferences.setSoundEnabled(turnOn)
            preferences.setMusicEnabled(turnOn)
        }
    }

    /** Vibration toggle; plays the toggle cue for the new state. */
    fun toggleHaptics() {
        viewModelScope.launch {
            val turnOn = !hapticsEnabled.value
            // The cue is played for the new state before the new value is saved.
            toggleCue(turnOn)
            preferences.setHapticsEnabled(turnOn)
        }
    }

    /** Music toggle; plays the toggle cue for the new state. */
    fun toggleMusic() {
        viewModelScope.launch {
            val turnOn = !musicEnabled.value
            toggleCue(turnOn)
            preferences.setMusicEnabled(turnOn)
        }
    }

    fun setTextScale(scale: Float) {
        viewModelScope.launch {
            preferences.setTextScale(scale)
        }
    }

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch {
            // Every theme choice plays the same TOGGLE_ON cue, whatever the mode.
            soundManager.playCue(SfxCue.TOGGLE_ON)
            preferences.setThemeMode(mode)
        }
    }

    /** Saves the gender preference. */
    fun setGender(value: String) {
        viewModelScope.launch {
            preferences.setGender(value)
        }
    }

    /**
     * Save the user's own Gemini key — signed-in Google accounts only (no-op otherwise) — then
     * drop the warmed-up live session and start a settings sync.
     */
    suspend fun saveUserGeminiKey(key: String) {
        // When not signed in, nothing is saved, dropped or synced.
        if (!VoiceKeys.googleSignedIn) return
        preferences.setUserGeminiKey(key)
        // The warmed-up live session is dropped so it is not reused after the key changes.
        LiveWarmup.drop()
        syncNow()
    }

    /**
     * Unlike saving, removal has no sign-in check; the empty string makes hasUserGeminiKey read
     * false.
     */
    suspend fun removeUserGeminiKey() {
        preferences.setUserGeminiKey("")
        LiveWarmup.drop()
        syncNow()
    }

    fun setScholarVoice(voice: String) {
        viewModelScope.launch {
            preferences.setScholarVoice(voice)
            // A voice change also drops the warmed-up live session.
            LiveWarmup.drop()
        }
    }

    /** Plays a preview of a Scholar voice in the current language. */
    fun previewVoice(voice: String) {
        // Until the settings flow emits, this uses DEFAULT_LANGUAGE.
        voicePreview.play(voice, currentLanguage.value)
    }

    /**
     * Fetches the shared voice key from the sync repository and caches it, unless the build
     * already has a built-in key.
     */
    private fun loadSharedVoiceKey() {
        // A built-in key wins; only fetch the remote one otherwise
        if (VoiceKeys.builtIn() != null) return
        viewModelScope.launch {
            val remoteKey = syncRepository.fetchSharedVoiceKey()
            // A null result leaves any cached shared key unchanged.
            if (remoteKey != null) VoiceKeys.sharedKey = remoteKey
        }
    }

    /** Toggle recitation autoplay, play the matching cue and persist the new setting. */
    fun toggleAutoplayRecitation() {
        viewModelScope.launch {
            // Both this call and the one below negate the value as read before the new setting is
            // saved, so the cue and the stored value match.
            toggleCue(!autoplayRecitation.value)
            preferences.setAutoplayRecitation(!autoplayRecitation.value)
        }
    }

    /**
     * Launch the Google sign-in flow. On success we sync the account and advance;
     * on failure we surface a sign-in error message unless the user cancelled.
     * Optional [onComplete] receives `true` on success and `false` on failure.
     */
    fun signInWithGoogle(activity: Activity, onComplete: ((Boolean) -> Unit)? = null) {
        authManager.signInWithGoogle(activity, viewModelScope) { result, error ->
            if (result) {
                analytics.logAuthEvent("google", true)
                // The account's data is pulled and its ownership decided; a first sign-in then
                // chooses a username, others finish onboarding.
                viewModelScope.launch { completeSignInSync() }
            } else {
                analytics.logAuthEvent("google", false)
                // Only this exact error text counts as a cancel, so no message is shown;
                // onComplete still gets false.
                if (error != "Sign-in cancelled") {
                    _authMessages.tryEmit(
                        AppSignature.describeSignInFailure(getApplication<Application>(), error)
                    )
                }
            }
            // Runs for success and failure alike, and may run before the launched
            // completeOnboarding has finished.
            onComplete?.invoke(result)
        }
    }

    /**
     * Claim a brand-new or changed username (first-time setup). Claims it through the sync
     * repository, saves it locally, pushes a sync and completes onboarding.
     * On failure, reports the error via [onResult].
     *
     * @param newName the desired username
     * @param onResult callback with (success, errorMessage)
     */
    fun claimUsername(newName: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val pref = authManager.profileState.value
            // A missing email is sent as an empty string.
            val email = pref.email.orEmpty()
            // Currently stored username, passed along as the previous one.
            val prevUsername = preferences.usernameFlow.first()

            val result = syncRepository.claimUsername(
                uid = pref.uid,
                username = newName,
                email = email,
                displayName = pref.displayName,
                photoUrl = pref.photoUrl.orEmpty(),
                previousUsername = prevUsername,
            )

            if (result.isFailure) {
                // Fallback text for a failure that carries no message.
                val error = result.exceptionOrNull()?.message ?: "Username is taken or unavailable"
                onResult(false, error)
                return@launch
            }

            // Success: save to local prefs, sync, and complete onboarding.
            preferences.setUsername(newName.trim())
            // Sync and onboarding happen only after the claim succeeds and the name is saved
            // locally.
            syncNow()
            completeOnboarding()
            onResult(true, null)
        }
    }

    /**
     * Cancel username selection and return to onboarding welcome screen.
     * Signs out the user and clears the local progress owner.
     */
    fun cancelUsernameSelection() {
        viewModelScope.launch {
            // Runs in a coroutine, so signOut and the screen change below can happen before the
            // owner is cleared.
            preferences.setProgressOwner("")
        }
        authManager.signOut()
        _uiState.update { it.copy(currentScreen = AppScreen.Welcome) }
    }

    /**
     * Update an existing username (from Settings). Verifies uniqueness, saves it locally,
     * and pushes a sync. On failure, reports via [onResult].
     *
     * @param newName the desired new username
     * @param onResult callback with (success, errorMessage)
     */
    fun updateUsername(newName: String, onResult: ((Boolean, String?) -> Unit)? = null) {
        viewModelScope.launch {
            val pref = authManager.profileState.value
            val email = pref.email.orEmpty()
            // Currently stored username, passed along as the previous one.
            val prevUsername = preferences.usernameFlow.first()

            // Same claim path as first-time setup, but success here does not complete onboarding.
            val result = syncRepository.claimUsername(
                uid = pref.uid,
                username = newName,
                email = email,
                displayName = pref.displayName,
                photoUrl = pref.photoUrl.orEmpty(),
                previousUsername = prevUsername,
            )

            if (result.isFailure) {
                val error = result.exceptionOrNull()?.message ?: "Username is taken or unavailable"
                // The callback is optional, so failures may go unreported.
                onResult?.invoke(false, error)
                return@launch
            }

            // Success: save to local prefs and sync.
            preferences.setUsername(newName.trim())
            syncNow()
            onResult?.invoke(true, null)
        }
    }

    fun continueAsGuest(onComplete: ((Boolean) -> Unit)? = null) {
        authManager.continueAsGuest(viewModelScope) {
            analytics.logAuthEvent("guest", it)
            onComplete?.invoke(it)
        }
    }

    fun requestSignOut() {
        // Only one sign-out flow at a time.
        if (_signOutStep.value != SignOutStep.Idle) return

        _signOutStep.value = SignOutStep.Saving
        viewModelScope.launch {
            // Give the save 8 seconds; a timeout counts as not saved.
            val saved = withTimeoutOrNull(8_000) { saveForSignOut() } ?: false
            // Confirm and Saving both make requestSignOut return early; only Idle allows a new
            // flow.
            _signOutStep.value = SignOutStep.Confirm(saved)
        }
    }

    fun cancelSignOut() { _signOutStep.value = SignOutStep.Idle }

    fun confirmSignOut() {
        // Stop audio and pending sync, sign out, wipe the local slot and the
        // voice keys, then reset to the Welcome screen.
        viewModelScope.launch {
            voicePreview.stop()
            LiveWarmup.drop()
            // Cancelled before sign-out so a delayed push cannot fire while the account is being
            // torn down.
            autoSyncJob?.cancel()
            authManager.signOut()
            // The wipe and both markers are reset together, so sync work never sees a wiped slot
            // with a stale uid.
            syncMutex.withLock {
                preferences.wipeForSignOut()
                pulledUid = null
                legacyTriedKey = null
            }
            VoiceKeys.userKey = null; VoiceKeys.sharedKey = null
            // Loaded categories survive sign-out, and a fresh deck is shuffled from their ids.
            val categories = _uiState.value.categories
            // Startup stays resolved, and Welcome opens on its sign-in stage: the intro was seen.
            _uiState.value = QuizUiState(
                startupResolved = true, currentScreen = AppScreen.Welcome,
                categories = categories, categoriesLoaded =
                _uiState.value.categoriesLoaded, deckOrder =
                    QuizRules.shuffledDeck(categories.map(QuizCategory::id)),
                welcomeAtSignIn = true,
            )
            // Set back to Idle only after the reset, so requestSignOut ignores calls until then.
            _signOutStep.value = SignOutStep.Idle
        }
    }

    private fun scheduleAutoSync() {
        // Cancelling the pending job restarts the 30-second window, so a steady stream of calls
        // pushes only once, 30 seconds after the last one.
        autoSyncJob?.cancel()
        autoSyncJob = viewModelScope.launch {
            delay(30_000) // coalesce a burst of answers into one push
            pushProgress()
        }
    }

    fun syncNow(onDone: (() -> Unit)? = null) {
        viewModelScope.launch {
            pushProgress()
            // Runs only after pushProgress returns.
            onDone?.invoke()
        }
    }

    // Recitation and voice previews duck the music while they play.
    private fun onAyahPlayerActive(active: Boolean) = soundManager.setDucked(active)

    private fun onVoicePreviewActive(active: Boolean) = soundManager.setDucked(active)

    // A Google account unlocks the voice scholar, and the shared voice key with it.
    private fun onProfileChanged(profile: UserProfile) {
        VoiceKeys.googleSignedIn = !profile.isGuest
        if (!profile.isGuest) loadSharedVoiceKey()
    }

    // The free voice count travels with the user document.
    private fun onVoiceFreeUsedChanged(used: Int) = scheduleAutoSync()

    private fun createVoicePrefetcher() = GeminiRealisticVoiceService(getApplication())

    // The last save before signing out; false when it did not reach the cloud.
    private suspend fun saveForSignOut(): Boolean = pushProgress()

    /** On a new day, a streak whose last lesson is older than yesterday has lapsed. */
    fun expireLapsedStreak() {
        viewModelScope.launch { preferences.expireLapsedStreak() }
    }

    private val _appVersion = MutableStateFlow("")
    /** This build's version name, for the app info row. */
    val appVersion: StateFlow<String> = _appVersion.asStateFlow()

    fun fetchCurrentAppVersion() {
        val app = getApplication<Application>()
        _appVersion.value = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
    }

    /** Profile: forget every lesson's progress, the streak and the totals. */
    fun resetProgress() {
        viewModelScope.launch {
            preferences.resetProgress()
            syncNow()
        }
    }

    /** Profile: forget the lesson history. */
    fun clearHistory() {
        viewModelScope.launch {
            preferences.clearHistory()
            syncNow()
        }
    }
}
