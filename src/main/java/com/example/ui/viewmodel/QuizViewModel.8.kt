package com.example.ui.viewmodel

import android.app.Application
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.audio.AyahAudioPlayer
import com.example.audio.QuizSoundManager
import com.example.audio.VoicePreviewPlayer
import com.example.auth.FirebaseAuthManager
import com.example.data.repository.QuizRepository
import com.example.data.storage.UserPreferences
import com.example.data.sync.FirestoreSyncRepository
import com.example.data.sync.PullResult
import com.example.data.sync.UserDocPayload
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class QuizViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: QuizRepository
    private val preferences: UserPreferences
    private val soundManager: QuizSoundManager
    private val ayahPlayer: AyahAudioPlayer
    private val voicePreview: VoicePreviewPlayer
    private val authManager: FirebaseAuthManager
    private val syncRepository: FirestoreSyncRepository

    val lastPlayedDate: StateFlow<String>
    val completedLessons: StateFlow<Set<String>>
    val startedLessons: StateFlow<Set<String>>
    val totalAnswered: StateFlow<Int>
    val totalCorrect: StateFlow<Int>
    val gender: StateFlow<String>
    val voiceFreeUsed: StateFlow<Int>

    /** الحساب الذي تم سحب تقدمه من السحابة (يُسحب مرة لكل حساب في هذه الجلسة). */
    private var pulledUid: String? = null

    // Realistic voice prefetch state
    private val prefetchedGreetingLanguages = mutableSetOf<String>()
    private val voicePrefetcher: GeminiRealisticVoiceService by lazy {
        GeminiRealisticVoiceService(application)
    }

    // Anti-hammer: مفتاح الـ payload الأخير الذي رُفع مع rulesOutdated؛ لا نعيد المحاولة له حتى يتغيّر شيء.
    // يُحافَظ عليه بين استدعاءات pushProgress.
    private var legacyTriedKey: String? = null

    // يمنع تداخل عمليات المزامنة
    private val syncMutex = Mutex()

// --- دوال مزامنة الكلاود (Firebase Firestore) ---

    /**
     * يسحب تقدم المستخدم من Firebase ويدمجه مع الجهاز.
     * يُرجع true عند النجاح أو عند عدم الحاجة لسحب (ضيف أو سُحب مسبقاً)،
     * وfalse عند فشل فعلي يستحق إعادة المحاولة لاحقاً.
     */
    suspend fun pullAndMergeRemote(): Boolean {
        // False means "retry later", so a busy repository postpones the pull rather than skipping
        // it.
        if (repository.isProcessing.value) return false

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
                    streak           = d.streak,
                    totalAnswered    = d.totalAnswered,
                    totalCorrect     = d.totalCorrect,
                    lastPlayedDate   = d.lastPlayedDate,
                    cloudCompleted   = d.completedLessons,
                    cloudStarted     = d.startedLessons,
                    cloudUsername    = d.username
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
            val history = histRaw.split(";;;").filter { it.isNotBlank() }.take(100)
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

    init {
        val db = AppDatabase.getInstance(application)
        repository = QuizRepository(
            questionDao = db.questionDao(),
            progressDao = db.progressDao(),
            application = application
        )

        preferences = UserPreferences(application)
        soundManager = QuizSoundManager(application)
        ayahPlayer = AyahAudioPlayer(application)
        voicePreview = VoicePreviewPlayer(application)
        authManager = FirebaseAuthManager(application)
        syncRepository = FirestoreSyncRepository()

        // WhileSubscribed(5000) keeps the upstream alive for 5s after the last subscriber leaves.
        // The given initial value shows until preferences emit.
        lastPlayedDate = preferences.lastPlayedDateFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

        completedLessons = preferences.completedLessonsFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

        startedLessons = preferences.startedLessonsFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

        totalAnswered = preferences.totalAnsweredFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

        totalCorrect = preferences.totalCorrectFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

        gender = preferences.genderFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "male")

        voiceFreeUsed = preferences.voiceFreeUsedFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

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

    companion object {
        @VisibleForTesting
        @Volatile
        var datasetLoadDelayForTests: Long = 0L
    }
}
