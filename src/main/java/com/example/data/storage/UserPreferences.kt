package com.example.data.storage

import android.content.Context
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

class UserPreferences(private val context: Context) {
    val streakFlow: Flow<Int> = context.dataStore.data.streakMapping()
    val lastPlayedDateFlow: Flow<String?> = context.dataStore.data.lastPlayedDateMapping()
    val soundEnabledFlow: Flow<Boolean> = context.dataStore.data.soundEnabledMapping()
    val hapticsEnabledFlow: Flow<Boolean> = context.dataStore.data.hapticsEnabledMapping()
    val musicEnabledFlow: Flow<Boolean> = context.dataStore.data.musicEnabledMapping()
    val autoplayRecitationFlow: Flow<Boolean> = context.dataStore.data.autoplayRecitationMapping()
    val permissionsOnboardedFlow: Flow<Boolean> = context.dataStore.data.permissionsOnboardedMapping()
    val onboardingCompletedFlow: Flow<Boolean> = context.dataStore.data.onboardingCompletedMapping()
    val themeModeFlow: Flow<ThemeMode> = context.dataStore.data.themeModeMapping()
    val languageFlow: Flow<String> = context.dataStore.data.languageMapping()
    val usernameFlow: Flow<String?> = context.dataStore.data.usernameMapping()
    val completedLessonsFlow: Flow<Set<String>> = context.dataStore.data.completedLessonsMapping()
    val startedLessonsFlow: Flow<Set<String>> = context.dataStore.data.startedLessonsMapping()
    val lessonProgressMapFlow: Flow<Map<String, LessonProgress>> = context.dataStore.data.lessonProgressMapping()
    val totalAnsweredFlow: Flow<Int> = context.dataStore.data.totalAnsweredMapping()
    val totalCorrectFlow: Flow<Int> = context.dataStore.data.totalCorrectMapping()
    val quizHistoryFlow: Flow<String?> = context.dataStore.data.quizHistoryMapping()
    val settingsUpdatedFlow: Flow<Long?> = context.dataStore.data.settingsUpdatedMapping()
    val genderFlow: Flow<String?> = context.dataStore.data.genderMapping()
    // Read from the secret store, not the main data store.
    val userGeminiKeyFlow: Flow<String> = context.secretStore.data.userGeminiKeyMapping()
    val voiceFreeUsedFlow: Flow<Int> = context.dataStore.data.voiceFreeUsedMapping()
    val scholarVoiceFlow: Flow<String?> = context.dataStore.data.scholarVoiceMapping()
    val textScaleFlow: Flow<Float> = context.dataStore.data.textScaleMapping()

    suspend fun setSoundEnabled(enabled: Boolean) {
        context.dataStore.edit(setSoundEnabledEdit(enabled))
    }

    suspend fun setHapticsEnabled(enabled: Boolean) {
        context.dataStore.edit(setHapticsEnabledEdit(enabled))
    }

    suspend fun setMusicEnabled(enabled: Boolean) {
        context.dataStore.edit(setMusicEnabledEdit(enabled))
    }

    suspend fun setAutoplayRecitation(enabled: Boolean) {
        context.dataStore.edit(setAutoplayRecitationEdit(enabled))
    }

    suspend fun setPermissionsOnboarded(done: Boolean) {
        context.dataStore.edit(setPermissionsOnboardedEdit(done))
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        context.dataStore.edit(setOnboardingCompletedEdit(completed))
    }

    /** Record that lesson [lessonId] was opened. */
    suspend fun recordLessonStarted(lessonId: String) {
        context.dataStore.edit(recordLessonStartedEdit(lessonId))
    }

    // Uid whose progress this device's local store currently holds ("" = none).
    suspend fun progressOwner(): String = context.dataStore.data.first()[KEY_PROGRESS_OWNER] ?: ""

    suspend fun setProgressOwner(uid: String) {
        context.dataStore.edit(setProgressOwnerEdit(uid))
    }

    suspend fun clearAccountData() {
        context.dataStore.edit(clearAccountDataEdit())
    }

    suspend fun restoreHistory(entries: List<String>) {
        // Empty input returns before opening an edit, so nothing is written.
        if (entries.isEmpty()) return
        context.dataStore.edit(restoreHistoryEdit(entries))
    }

    suspend fun mergeHistory(remote: List<String>) {
        // Empty input returns before opening an edit, so nothing is written.
        if (remote.isEmpty()) return
        context.dataStore.edit(mergeHistoryEdit(remote))
    }

    suspend fun mergeLessonProgress(remote: Map<String, LessonProgress>) {
        // Empty input returns before opening an edit, so nothing is written.
        if (remote.isEmpty()) return
        context.dataStore.edit(mergeLessonProgressEdit(remote))
    }

    suspend fun setGender(gender: String) {
        context.dataStore.edit(setGenderEdit(gender))
    }

    // Snapshot of this device's settings for the cloud-settings write.
    suspend fun syncedSettings(): SyncedSettings {
        // A single snapshot, so every field comes from the same stored state. Missing values take
        // the defaults below, and those defaults are what the cloud write receives.
        val p = context.dataStore.data.first()
        return SyncedSettings(
            language = p[KEY_LANGUAGE] ?: "en",
            themeMode = p[KEY_THEME_MODE] ?: "SYSTEM",
            // Clamped to the supported range.
            textScale = (p[KEY_TEXT_SCALE] ?: 1.0f).coerceIn(MIN_TEXT_SCALE, MAX_TEXT_SCALE),
            soundEnabled = p[KEY_SOUND_ENABLED] ?: true,
            hapticsEnabled = p[KEY_HAPTICS_ENABLED] ?: true,
            musicEnabled = p[KEY_MUSIC_ENABLED] ?: true,
            autoplayRecitation = p[KEY_AUTOPLAY_RECITATION] ?: false,
            settingsUpdatedAt = p[KEY_SETTINGS_UPDATED] ?: 0L,
            scholarVoice = p[KEY_SCHOLAR_VOICE] ?: "",
        )
    }

    // Applies remote settings. A non-blank remote key is written to the secret store
    // only when the edit flags it or no local key is set.
    suspend fun applyRemoteSettings(remote: SyncedSettings, remoteGender: String?, remoteAiKey: String = "") {
        // BooleanRef starts false. The data-store edit may set it, and it is read only after that
        // edit has returned.
        val applyKey = Ref.BooleanRef()
        context.dataStore.edit(applyRemoteSettingsEdit(remote, remoteGender, applyKey))
        // A blank remote key never touches the secret store, so it cannot erase a local key.
        if (remoteAiKey.isBlank()) return
        // userGeminiKey() is read only when the edit left the flag false, because ||
        // short-circuits.
        if (applyKey.element || userGeminiKey().isBlank()) {
            context.secretStore.edit(applyRemoteSettingsSecretEdit(remoteAiKey))
        }
    }

    /**
     * Reads as false when the key was never written.
     */
    suspend fun introSeen(): Boolean = context.dataStore.data.first()[KEY_INTRO_SEEN] ?: false
    suspend fun setIntroSeen() {
        context.dataStore.edit(setIntroSeenEdit())
    }

    // Sign-out cleanup of the main data store, then the secret store.
    suspend fun wipeForSignOut() {
        // The two edits run in sequence. If the main-store edit throws, the secret-store edit does
        // not run.
        context.dataStore.edit(wipeForSignOutEdit())
        context.secretStore.edit(wipeForSignOutSecretEdit())
    }

    // The user's own Gemini key; blank = unset.
    suspend fun userGeminiKey(): String = userGeminiKeyFlow.first()
    // Secret store first, then the main data store.
    suspend fun setUserGeminiKey(key: String?) {
        context.secretStore.edit(setUserGeminiKeyEdit(key))
        context.dataStore.edit(setUserGeminiKeyDataEdit())
    }

    suspend fun setScholarVoice(voice: String) {
        context.dataStore.edit(setScholarVoiceEdit(voice))
    }

    suspend fun voiceFreeUsed(): Int = voiceFreeUsedFlow.first()

    // The check and the increment run in one DataStore edit, so two concurrent
    // callers can't both pass. Returns whether a free chat was reserved.
    suspend fun tryReserveFreeChat(limit: Int): Boolean {
        // Stays false unless the edit sets it, so the caller sees no reservation by default.
        val reserved = Ref.BooleanRef()
        context.dataStore.edit(tryReserveFreeChatEdit(limit, reserved))
        return reserved.element
    }

    suspend fun refundFreeChat() {
        context.dataStore.edit(refundFreeChatEdit())
    }

    suspend fun mergeVoiceFreeUsed(remote: Int) {
        // A zero or negative remote count skips the write entirely.
        if (remote <= 0) return
        context.dataStore.edit(mergeVoiceFreeUsedEdit(remote))
    }

    // Cutoff for the one-time legacy quiz-history adoption.
    suspend fun legacyHistoryTs(): Long = context.dataStore.data.first()[KEY_LEGACY_HISTORY_TS] ?: 0L
    suspend fun setLegacyHistoryTs(ts: Long) {
        context.dataStore.edit(setLegacyHistoryTsEdit(ts))
    }

    // Hash of the last cloud-synced state.
    suspend fun lastSyncedHash(): String = context.dataStore.data.first()[KEY_SYNC_HASH] ?: ""
    suspend fun setLastSyncedHash(value: String) {
        context.dataStore.edit(setLastSyncedHashEdit(value))
    }

    // Save progress for a lesson currently being played.
    suspend fun saveLessonProgress(progress: LessonProgress) {
        context.dataStore.edit(saveLessonProgressEdit(progress))
    }

    // Record a failed lesson attempt.
    suspend fun recordFailedAttempt(categoryId: String, lessonId: String, score: Int, answered: Int, total: Int) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. The default
        // locale sets the month names and the AM/PM marker.
        val displayDateFormat = SimpleDateFormat("h:mm a, dd MMM yyyy", java.util.Locale.getDefault())
        context.dataStore.edit(recordFailedAttemptEdit(categoryId, lessonId, score, total, displayDateFormat, answered))
    }

    suspend fun setTextScale(scale: Float) {
        context.dataStore.edit(setTextScaleEdit(scale))
    }

    // Clear saved progress for a lesson.
    suspend fun clearLessonProgress(lessonId: String) {
        context.dataStore.edit(clearLessonProgressEdit(lessonId))
    }

    // Helper setters for other preferences using Preferences DataStore
    suspend fun setThemeMode(mode: ThemeMode) {
        context.dataStore.edit(setThemeModeEdit(mode))
    }

    suspend fun setLanguage(lang: String) {
        context.dataStore.edit(setLanguageEdit(lang))
    }

    suspend fun setUsername(name: String?) {
        context.dataStore.edit(setUsernameEdit(name))
    }

    suspend fun recordLessonCompleted(lessonId: String, score: Int, total: Int, categoryName: String) {
        // Formats in the device's default time zone, so todayStr changes at local midnight. The
        // same formatter is handed to the edit.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        val displayDateFormat = SimpleDateFormat("h:mm a, dd MMM yyyy", java.util.Locale.getDefault())
        val todayStr = dateFormat.format(Date())
        val nowDisplay = displayDateFormat.format(Date())

        context.dataStore.edit(
            recordLessonCompletedEdit(todayStr, dateFormat, lessonId, total, score, categoryName, nowDisplay)
        )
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
        context.dataStore.edit(
            mergeRemoteProgressEdit(
                remoteUsername, remoteStreak, remoteLastPlayedDate, remoteCompletedLessons,
                remoteStartedLessons, remoteTotalAnswered, remoteTotalCorrect
            )
        )
    }

    /**
     * Stored values are looked up by these name strings. Renaming a key or changing its type
     * leaves the old value unreadable under the new key.
     */
    companion object {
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
