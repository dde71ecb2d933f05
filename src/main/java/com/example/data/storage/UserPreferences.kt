package com.example.data.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.data.sync.SyncedSettings
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// The one main store of the app's preferences, and a second one for the user's own Gemini key.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")
val Context.secretStore: DataStore<Preferences> by preferencesDataStore(name = "user_secrets")
// The same main store, under the name the account edits use.
private val Context.userDataStore: DataStore<Preferences> get() = dataStore

class UserPreferences(private val context: Context) {
    val streakFlow: Flow<Int> = context.dataStore.data.map { it[KEY_STREAK] ?: 0 }
    val lastPlayedDateFlow: Flow<String> = LastPlayedDateFlow(context.dataStore.data)
    val soundEnabledFlow: Flow<Boolean> = SoundEnabledFlow(context.dataStore.data)
    val hapticsEnabledFlow: Flow<Boolean> = HapticsEnabledFlow(context.dataStore.data)
    val musicEnabledFlow: Flow<Boolean> = MusicEnabledFlow(context.dataStore.data)
    val autoplayRecitationFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_AUTOPLAY_RECITATION] ?: false }
    val permissionsOnboardedFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_PERMISSIONS_ONBOARDED] ?: false }
    val onboardingCompletedFlow: Flow<Boolean> = context.dataStore.data.map { it[KEY_ONBOARDING_COMPLETED] ?: false }
    val themeModeFlow: Flow<ThemeMode> = context.dataStore.data.map { p -> ThemeMode.entries.find { it.name == p[KEY_THEME_MODE] } ?: ThemeMode.SYSTEM }
    val languageFlow: Flow<String> = context.dataStore.data.map { it[KEY_LANGUAGE] ?: DEFAULT_LANGUAGE }
    val usernameFlow: Flow<String> = context.dataStore.data.map { it[KEY_USERNAME] ?: "" }
    val completedLessonsFlow: Flow<Set<String>> = context.dataStore.data.map { p -> (p[KEY_COMPLETED_LESSONS] ?: "").split(",").filter { it.isNotBlank() }.toSet() }
    val startedLessonsFlow: Flow<Set<String>> = UserPreferencesStartedLessonsFlow(context.dataStore.data)
    val lessonProgressMapFlow: Flow<Map<String, LessonProgress>> = UserPreferencesLessonProgressFlow(context.dataStore.data)
    val totalAnsweredFlow: Flow<Int> = UserPreferencesTotalAnsweredFlow(context.dataStore.data)
    val totalCorrectFlow: Flow<Int> = UserPreferencesTotalCorrectFlow(context.dataStore.data)
    val quizHistoryFlow: Flow<String> = UserPreferencesQuizHistoryFlow(context.dataStore.data)
    val settingsUpdatedFlow: Flow<Long?> = SettingsUpdatedFlow(context.dataStore.data)
    val genderFlow: Flow<String> = GenderFlow(context.dataStore.data)
    // Read from the secret store, not the main data store.
    val userGeminiKeyFlow: Flow<String> = GeminiKeyFlow(context.secretStore.data)
    val voiceFreeUsedFlow: Flow<Int> = VoiceFreeUsedFlow(context.dataStore.data)
    val scholarVoiceFlow: Flow<String> = ScholarVoiceFlow(context.dataStore.data)
    val textScaleFlow: Flow<Float> = TextScaleFlow(context.dataStore.data)

    suspend fun setSoundEnabled(enabled: Boolean) {
        context.dataStore.edit { applySoundEnabled(it, enabled) }
    }

    suspend fun setHapticsEnabled(enabled: Boolean) {
        context.userDataStore.edit {
            // Timestamp and flag are written in the same atomic edit.
            it[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
            it[UserPreferences.KEY_HAPTICS_ENABLED] = enabled
        }
    }

    suspend fun setMusicEnabled(enabled: Boolean) {
        context.dataStore.edit { applyMusicEnabled(it, enabled) }
    }

    suspend fun setAutoplayRecitation(enabled: Boolean) {
        context.userDataStore.edit {
            // Every settings change bumps this timestamp in the same edit.
            it[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
            it[UserPreferences.KEY_AUTOPLAY_RECITATION] = enabled
        }
    }

    suspend fun setPermissionsOnboarded(done: Boolean) {
        context.dataStore.edit { applyPermissionsOnboarded(it, done) }
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        context.dataStore.edit { applyOnboardingCompleted(it, completed) }
    }

    /** Record that lesson [lessonId] was opened. */
    suspend fun recordLessonStarted(lessonId: String) {
        context.userDataStore.edit { prefs ->
            val current = prefs[UserPreferences.KEY_STARTED_LESSONS]?.split(",")?.filter { it.isNotBlank() }?.toMutableSet()
                ?: mutableSetOf()
            // Blank pieces from empty storage or stray commas are dropped, and the set keeps each id
            // once.
            current.add(lessonId)
            prefs[UserPreferences.KEY_STARTED_LESSONS] = current.joinToString(",")
        }
    }

    // Uid whose progress this device's local store currently holds ("" = none).
    suspend fun progressOwner(): String = context.dataStore.data.first()[KEY_PROGRESS_OWNER] ?: ""

    suspend fun setProgressOwner(uid: String) {
        context.dataStore.edit { applyProgressOwner(it, uid) }
    }

    suspend fun clearAccountData() {
        context.dataStore.edit { it.clearAccountData() }
    }

    suspend fun restoreHistory(entries: List<String>) {
        // Empty input returns before opening an edit, so nothing is written.
        if (entries.isEmpty()) return
        context.userDataStore.edit {
            // Overwrites the stored history; entries must not contain the ";;;" separator.
            it[UserPreferences.KEY_QUIZ_HISTORY] = entries.joinToString(";;;")
        }
    }

    suspend fun mergeHistory(remote: List<String>) {
        // Empty input returns before opening an edit, so nothing is written.
        if (remote.isEmpty()) return
        context.dataStore.edit { it.mergeHistory(remote) }
    }

    suspend fun mergeLessonProgress(remote: Map<String, LessonProgress>) {
        // Empty input returns before opening an edit, so nothing is written.
        if (remote.isEmpty()) return
        context.dataStore.edit { it.mergeLessonProgress(remote) }
    }

    suspend fun setGender(gender: String) {
        context.userDataStore.edit {
            it[UserPreferences.KEY_GENDER] = gender
            // Bump the settings timestamp, as setLanguage does.
            it[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
        }
    }

    // Snapshot of this device's settings for the cloud-settings write.
    suspend fun syncedSettings(): SyncedSettings {
        // A single snapshot, so every field comes from the same stored state. Missing values take
        // the defaults below, and those defaults are what the cloud write receives.
        val p = context.dataStore.data.first()
        return SyncedSettings(
            language = p[KEY_LANGUAGE] ?: "en",
            theme = p[KEY_THEME_MODE] ?: "SYSTEM",
            // Clamped to the supported range.
            textScale = (p[KEY_TEXT_SCALE] ?: 1.0f).coerceIn(MIN_TEXT_SCALE, MAX_TEXT_SCALE),
            sound = p[KEY_SOUND_ENABLED] ?: true,
            haptics = p[KEY_HAPTICS_ENABLED] ?: true,
            music = p[KEY_MUSIC_ENABLED] ?: true,
            autoplay = p[KEY_AUTOPLAY_RECITATION] ?: false,
            updatedAt = p[KEY_SETTINGS_UPDATED] ?: 0L,
            voice = p[KEY_SCHOLAR_VOICE] ?: "",
        )
    }

    // Applies remote settings. A non-blank remote key is written to the secret store
    // only when the edit flags it or no local key is set.
    suspend fun applyRemoteSettings(remote: SyncedSettings?, remoteGender: String?, remoteAiKey: String = "") {
        // BooleanRef starts false. The data-store edit may set it, and it is read only after that
        // edit has returned.
        val applyKey = Ref.BooleanRef()
        context.dataStore.edit { it.applyRemoteSettings(remote, remoteGender.orEmpty(), applyKey) }
        // A blank remote key never touches the secret store, so it cannot erase a local key.
        if (remoteAiKey.isBlank()) return
        // userGeminiKey() is read only when the edit left the flag false, because ||
        // short-circuits.
        if (applyKey.element || userGeminiKey().isBlank()) {
            context.secretStore.edit { it.applyRemoteAiKey(remoteAiKey) }
        }
    }

    /**
     * Reads as false when the key was never written.
     */
    suspend fun introSeen(): Boolean = context.dataStore.data.first()[KEY_INTRO_SEEN] ?: false
    suspend fun setIntroSeen() {
        context.userDataStore.edit { it[UserPreferences.KEY_INTRO_SEEN] = true }
    }

    // Sign-out cleanup of the main data store, then the secret store.
    suspend fun wipeForSignOut() {
        // The two edits run in sequence. If the main-store edit throws, the secret-store edit does
        // not run.
        context.dataStore.edit { it.retainDeviceKeysAndMarkIntroSeen() }
        context.secretStore.edit { it.clearPreferences() }
    }

    // The user's own Gemini key; blank = unset.
    suspend fun userGeminiKey(): String = userGeminiKeyFlow.first()
    // Secret store first, then the main data store.
    suspend fun setUserGeminiKey(key: String?) {
        context.secretStore.edit { applyUserGeminiKey(it, key.orEmpty()) }
        context.dataStore.edit { touchSettingsUpdated(it) }
    }

    suspend fun setScholarVoice(voice: String) {
        context.dataStore.edit { applyScholarVoice(it, voice) }
    }

    suspend fun voiceFreeUsed(): Int = voiceFreeUsedFlow.first()

    // The check and the increment run in one DataStore edit, so two concurrent
    // callers can't both pass. Returns whether a free chat was reserved.
    suspend fun tryReserveFreeChat(limit: Int): Boolean {
        // Stays false unless the edit sets it, so the caller sees no reservation by default.
        val reserved = Ref.BooleanRef()
        context.dataStore.edit { p ->
            val used = p[KEY_VOICE_FREE_USED] ?: 0
            if (used < limit) {
                p[KEY_VOICE_FREE_USED] = used + 1
                reserved.element = true
            }
        }
        return reserved.element
    }

    suspend fun refundFreeChat() {
        context.userDataStore.edit { p ->
            val used = p[UserPreferences.KEY_VOICE_FREE_USED] ?: 0
            // Clamped at zero, so extra refunds never make the count negative.
            p[UserPreferences.KEY_VOICE_FREE_USED] = (used - 1).coerceAtLeast(0)
        }
    }

    suspend fun mergeVoiceFreeUsed(remote: Int) {
        // A zero or negative remote count skips the write entirely.
        if (remote <= 0) return
        context.dataStore.edit { mergeVoiceFreeUsed(it, remote) }
    }

    // Cutoff for the one-time legacy quiz-history adoption.
    suspend fun legacyHistoryTs(): Long = context.dataStore.data.first()[KEY_LEGACY_HISTORY_TS] ?: 0L
    suspend fun setLegacyHistoryTs(ts: Long) {
        context.dataStore.edit { applyLegacyHistoryTs(it, ts) }
    }

    // Hash of the last cloud-synced state.
    suspend fun lastSyncedHash(): String = context.dataStore.data.first()[KEY_SYNC_HASH] ?: ""
    suspend fun setLastSyncedHash(value: String) {
        context.userDataStore.edit {
            // Removing the key, rather than storing blank text, leaves it absent for readers.
            if (value.isBlank()) it.remove(UserPreferences.KEY_SYNC_HASH)
            else it[UserPreferences.KEY_SYNC_HASH] = value
        }
    }

    // Save progress for a lesson currently being played.
    suspend fun saveLessonProgress(progress: LessonProgress) {
        context.userDataStore.edit { prefs ->
            val started = prefs[UserPreferences.KEY_STARTED_LESSONS]?.split(",")?.filter { it.isNotBlank() }?.toMutableSet()
                ?: mutableSetOf()
            // The started set and progress map change in one edit, so both are written together.
            started.add(progress.lessonId)
            prefs[UserPreferences.KEY_STARTED_LESSONS] = started.joinToString(",")

            val current = UserPreferences.parseProgressMap(prefs[UserPreferences.KEY_LESSON_PROGRESS] ?: "")
            val updated = current.toMutableMap()
            // An updatedAt of zero or less counts as unset and gets the current time.
            updated[progress.lessonId] = if (progress.updatedAt > 0) progress else progress.copy(updatedAt = System.currentTimeMillis())
            prefs[UserPreferences.KEY_LESSON_PROGRESS] = UserPreferences.serializeProgressMap(updated)
        }
    }

    // Record a failed lesson attempt.
    suspend fun recordFailedAttempt(categoryId: String, lessonId: String, score: Int, answered: Int, total: Int) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. The default
        // locale sets the month names and the AM/PM marker.
        val displayDateFormat = SimpleDateFormat("h:mm a, dd MMM yyyy", java.util.Locale.getDefault())
        context.dataStore.edit { recordFailedAttempt(it, categoryId, lessonId, score, total, displayDateFormat, answered) }
    }

    suspend fun setTextScale(scale: Float) {
        context.dataStore.edit { applyTextScale(it, scale) }
    }

    // Clear saved progress for a lesson.
    suspend fun clearLessonProgress(lessonId: String) {
        context.dataStore.edit { it.clearLessonProgress(lessonId) }
    }

    // Helper setters for other preferences using Preferences DataStore
    suspend fun setThemeMode(mode: ThemeMode) {
        context.dataStore.edit { applyThemeMode(it, mode) }
    }

    suspend fun setLanguage(lang: String) {
        context.userDataStore.edit {
            // Bump a monotonic settings timestamp alongside the change.
            it[UserPreferences.KEY_SETTINGS_UPDATED] = System.currentTimeMillis()
            // Language and timestamp land together because both writes share one edit.
            it[UserPreferences.KEY_LANGUAGE] = lang
        }
    }

    suspend fun setUsername(name: String?) {
        context.dataStore.edit {
            val trimmed = name?.trim().orEmpty()
            if (trimmed.isEmpty()) it.remove(KEY_USERNAME) else it[KEY_USERNAME] = trimmed
        }
    }

    suspend fun recordLessonCompleted(lessonId: String, score: Int, total: Int, categoryName: String) {
        // Formats in the device's default time zone, so todayStr changes at local midnight. The
        // same formatter is handed to the edit.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        val displayDateFormat = SimpleDateFormat("h:mm a, dd MMM yyyy", java.util.Locale.getDefault())
        val todayStr = dateFormat.format(Date())
        val nowDisplay = displayDateFormat.format(Date())

        context.dataStore.edit {
            recordLessonCompleted(it, todayStr, dateFormat, lessonId, total, score, categoryName, nowDisplay)
        }
    }

    // A streak whose last lesson is older than yesterday has lapsed: it reads 0 until the next one.
    suspend fun expireLapsedStreak() {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        val yesterday = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_YEAR, -1) }.time
        val recent = setOf(dateFormat.format(Date()), dateFormat.format(yesterday))
        context.dataStore.edit { p ->
            if (p[KEY_LAST_PLAYED_DATE]?.let { it !in recent } == true) p[KEY_STREAK] = 0
        }
    }

    // Forgets every lesson's progress, the streak and the totals; history and settings stay.
    suspend fun resetProgress() {
        context.dataStore.edit { p ->
            listOf(KEY_COMPLETED_LESSONS, KEY_STARTED_LESSONS, KEY_LESSON_PROGRESS, KEY_TOTAL_ANSWERED, KEY_TOTAL_CORRECT, KEY_STREAK, KEY_LAST_PLAYED_DATE)
                .forEach { p.remove(it) }
        }
    }

    suspend fun clearHistory() {
        context.dataStore.edit { it.remove(KEY_QUIZ_HISTORY) }
    }

    // Merges remote cloud state with local DataStore
    suspend fun mergeRemoteProgress(
        remoteStreak: Int,
        remoteTotalAnswered: Int,
        remoteTotalCorrect: Int,
        remoteLastPlayedDate: String,
        remoteCompletedLessons: Set<String>,
        remoteStartedLessons: Set<String>,
        remoteUsername: String? = ""
    ) {
        context.dataStore.edit {
            mergeRemoteProgress(
                it, remoteUsername.orEmpty(), remoteStreak, remoteLastPlayedDate, remoteCompletedLessons,
                remoteStartedLessons, remoteTotalAnswered, remoteTotalCorrect
            )
        }
    }

    /**
     * Stored values are looked up by these name strings. Renaming a key or changing its type
     * leaves the old value unreadable under the new key.
     */
    companion object {
        const val DEFAULT_LANGUAGE = "en"
        const val DEFAULT_GENDER = ""
        val KEY_STREAK = intPreferencesKey("streak_count")
        val KEY_LAST_PLAYED_DATE = stringPreferencesKey("last_played_date")
        val KEY_TOTAL_ANSWERED = intPreferencesKey("total_answered")
        val KEY_TOTAL_CORRECT = intPreferencesKey("total_correct")
        val KEY_SOUND_ENABLED = booleanPreferencesKey("sound_enabled")
        val KEY_HAPTICS_ENABLED = booleanPreferencesKey("haptics_enabled")
        val KEY_MUSIC_ENABLED = booleanPreferencesKey("music_enabled")
        // Autoplay of the Arabic recitation; off by default.
        val KEY_AUTOPLAY_RECITATION = booleanPreferencesKey("autoplay_recitation")
        // Set once permission onboarding is done.
        val KEY_PERMISSIONS_ONBOARDED = booleanPreferencesKey("permissions_onboarded")
        // Set once onboarding is completed.
        val KEY_ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        val KEY_LANGUAGE = stringPreferencesKey("language")
        val KEY_USERNAME = stringPreferencesKey("custom_username")
        val KEY_COMPLETED_LESSONS = stringPreferencesKey("completed_lessons")
        // Ids of lessons ever opened; separate from KEY_COMPLETED_LESSONS.
        val KEY_STARTED_LESSONS = stringPreferencesKey("started_lessons")
        val KEY_LESSON_PROGRESS = stringPreferencesKey("lesson_progress_map")
        val KEY_QUIZ_HISTORY = stringPreferencesKey("quiz_history")
        // Text-scale factor (0.5×–1.5×).
        val KEY_TEXT_SCALE = floatPreferencesKey("text_scale")
        // Gender; followed from remote settings.
        val KEY_GENDER = stringPreferencesKey("gender")
        // Time of the last settings change; 0 = never changed.
        val KEY_SETTINGS_UPDATED = longPreferencesKey("settings_updated_at")
        // Hash of the last cloud-synced state.
        val KEY_SYNC_HASH = stringPreferencesKey("last_synced_hash")
        // Cutoff for the one-time legacy quiz-history adoption.
        val KEY_LEGACY_HISTORY_TS = longPreferencesKey("legacy_history_ts")
        // The user's own Gemini key.
        val KEY_USER_GEMINI_KEY = stringPreferencesKey("user_gemini_key")
        // Count of free voice chats used.
        val KEY_VOICE_FREE_USED = intPreferencesKey("voice_free_used")
        // Chosen TTS voice id ("" = default); part of the synced settings.
        val KEY_SCHOLAR_VOICE = stringPreferencesKey("scholar_voice")
        // Uid whose progress the local store holds ("" = none); not part of SyncedSettings.
        val KEY_PROGRESS_OWNER = stringPreferencesKey("progress_owner_uid")
        // Whether the intro has been shown on this install.
        val KEY_INTRO_SEEN = booleanPreferencesKey("intro_seen")
        // Device-local preference keys.
        val DEVICE_KEYS: Set<String> = setOf(
            "language",
            "permissions_onboarded",
            "intro_seen",
        )
        // Max number of entries kept in the stored quiz history.
        private const val HISTORY_CAP = 100

        /**
         * Splits on ";;;", drops blank entries and keeps only the first HISTORY_CAP in string
         * order. With 150 entries, entries 101 to 150 are dropped. An empty or all-blank input
         * gives "".
         */
        fun capHistory(raw: String): String =
            raw.split(";;;").filter { it.isNotBlank() }.take(HISTORY_CAP).joinToString(";;;")
        /**
         * Bounds used to clamp textScale in syncedSettings().
         */
        const val MIN_TEXT_SCALE = 0.5f
        const val MAX_TEXT_SCALE = 1.5f

        /**
         * Each entry is "id|questionIndex|score|heartsRemaining|maxHearts[|updatedAt]", and
         * entries are joined by ";;;". Blank input gives an empty map.
         */
        fun parseProgressMap(raw: String): Map<String, LessonProgress> {
            if (raw.isBlank()) return emptyMap()
            val map = mutableMapOf<String, LessonProgress>()
            raw.split(";;;").forEach { entry ->
                val parts = entry.split("|")
                // An entry with fewer than five fields is skipped on its own, and the rest of the
                // map still parses.
                if (parts.size >= 5) {
                    val lessonId = parts[0]
                    // Each unparseable number falls back to its own default: 0, 0, 1 heart, 3 max
                    // hearts. So "L1|x|2|y|z" yields questionIndex 0, score 2, and 1 of 3 hearts.
                    val questionIndex = parts[1].toIntOrNull() ?: 0
                    val score = parts[2].toIntOrNull() ?: 0
                    val heartsRemaining = parts[3].toIntOrNull() ?: 1
                    val maxHearts = parts[4].toIntOrNull() ?: 3
                    // Optional 6th field = updatedAt (0 when absent).
                    val updatedAt = parts.getOrNull(5)?.toLongOrNull() ?: 0L
                    // A repeated lesson id overwrites the earlier entry, so the last occurrence
                    // wins.
                    map[lessonId] = LessonProgress(lessonId, questionIndex, score, heartsRemaining, maxHearts, updatedAt)
                }
            }
            return map
        }

        /**
         * Always writes all six fields, so parseProgressMap reads updatedAt back. The id comes
         * from each value, not from the map key.
         */
        fun serializeProgressMap(map: Map<String, LessonProgress>): String {
            return map.values.joinToString(";;;") { p ->
                "${p.lessonId}|${p.questionIndex}|${p.score}|${p.heartsRemaining}|${p.maxHearts}|${p.updatedAt}"
            }
        }
    }
}
