/*
 * Tests UserPreferences on the DataStore-backed stores, emptied before each test. It covers the
 * lesson lifecycle, the settings and their sync stamp, free-chat reservation, and merging of
 * synced remote data. History entries are joined with ";;;" and fields within an entry with "|".
 * The first fields are category, lesson, score and total, followed by a status of done or failed.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.data.storage.LessonProgress
import com.example.data.storage.ThemeMode
import com.example.data.storage.UserPreferences
import com.example.data.sync.SyncMerge
import com.example.data.sync.SyncedSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPreferencesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both stores outlive a single test, and emptyStores clears them before each test.
     */
    private val prefs = UserPreferences(app)

    // The stores live as long as the test process: each test starts from empty ones.
    @Before fun emptyStores() = TestSupport.emptyStores(app)

    /**
     * Trace: completing l1 with 3 of 4 sets the streak to 1, adds 4 answered and 3 correct, and
     * drops l1's saved checkpoint. A second completion the same day leaves the streak at 1.
     */
    @Test fun recordsALessonFromStartToFinishAndFailure() = runBlocking {
        prefs.recordLessonStarted("l1")
        prefs.saveLessonProgress(LessonProgress("l1", 2, 1, 1, 2))
        assertEquals(setOf("l1"), prefs.startedLessonsFlow.first())
        val saved = prefs.lessonProgressMapFlow.first().getValue("l1")
        assertEquals(2, saved.questionIndex)
        // saveLessonProgress stamps updatedAt itself, since the LessonProgress here was built
        // without one.
        assertTrue(saved.updatedAt > 0)

        prefs.recordLessonCompleted("l1", score = 3, total = 4, categoryName = "pillars")
        assertEquals(1, prefs.streakFlow.first())
        assertEquals(setOf("l1"), prefs.completedLessonsFlow.first())
        assertEquals(emptyMap<String, LessonProgress>(), prefs.lessonProgressMapFlow.first())
        assertEquals(4, prefs.totalAnsweredFlow.first())
        assertEquals(3, prefs.totalCorrectFlow.first())
        // Same day again: the streak stays.
        prefs.recordLessonCompleted("l1", score = 4, total = 4, categoryName = "pillars")
        assertEquals(1, prefs.streakFlow.first())

        prefs.saveLessonProgress(LessonProgress("l2", 1, 0, 1, 2))
        // The failed attempt removes l2's checkpoint. Its history entry keeps the 2 questions
        // answered next to the status.
        prefs.recordFailedAttempt("quran", "l2", score = 0, answered = 2, total = 3)
        val history = prefs.quizHistoryFlow.first().split(";;;")
        // Three entries, newest first: the failure, then the two completions of l1.
        assertEquals(3, history.size)
        assertTrue(history[0].startsWith("quran|l2|0|3|") && history[0].contains("|failed|2|"))
        assertTrue(history[1].startsWith("pillars|l1|4|4|") && history[1].contains("|done|"))
        assertFalse("l2" in prefs.lessonProgressMapFlow.first())
    }

    @Test fun settingsAreKeptStampedAndWipedOnSignOut() = runBlocking {
        assertEquals(ThemeMode.SYSTEM, prefs.themeModeFlow.first())
        assertEquals("en", prefs.languageFlow.first())
        prefs.setThemeMode(ThemeMode.DARK)
        prefs.setLanguage("ur")
        prefs.setSoundEnabled(false)
        // A scale of 3 is stored as 1.5. The username and key are stored trimmed.
        prefs.setTextScale(3f)
        prefs.setUsername("  zaid_1 ")
        prefs.setUserGeminiKey(" key ")
        assertEquals(ThemeMode.DARK, prefs.themeModeFlow.first())
        assertFalse(prefs.soundEnabledFlow.first())
        assertEquals(1.5f, prefs.textScaleFlow.first())
        assertEquals("zaid_1", prefs.usernameFlow.first())
        assertEquals("key", prefs.userGeminiKey())
        val snapshot = prefs.syncedSettings()
        assertEquals("DARK", snapshot.theme)
        assertTrue(snapshot.updatedAt > 0)

        // Signing out resets the theme and the key but keeps the language and the intro-seen flag.
        prefs.wipeForSignOut()
        assertEquals("ur", prefs.languageFlow.first())
        assertEquals(ThemeMode.SYSTEM, prefs.themeModeFlow.first())
        assertEquals("", prefs.userGeminiKey())
        assertTrue(prefs.introSeen())
    }

    @Test fun freeChatsAreReservedUpToTheLimitAndRefunded() = runBlocking {
        // With a limit of 2, two reservations succeed and the third is refused; one refund leaves
        // 1 used.
        assertTrue(prefs.tryReserveFreeChat(2))
        assertTrue(prefs.tryReserveFreeChat(2))
        assertFalse(prefs.tryReserveFreeChat(2))
        prefs.refundFreeChat()
        assertEquals(1, prefs.voiceFreeUsed())
    }

    @Test fun remoteDataMergesByTheSyncRules() = runBlocking {
        prefs.recordLessonCompleted("a", score = 8, total = 10, categoryName = "c")
        val today = prefs.lastPlayedDateFlow.first()
        // Later date wins for the streak; lesson lists are united; totals take each maximum.
        prefs.mergeRemoteProgress(5, 12, 5, "2000-01-01", setOf("b"), setOf("c"), "remote_name")
        assertEquals(1, prefs.streakFlow.first())
        assertEquals(today, prefs.lastPlayedDateFlow.first())
        assertEquals(setOf("a", "b"), prefs.completedLessonsFlow.first())
        assertEquals(setOf("a", "c"), prefs.startedLessonsFlow.first())
        assertEquals(12, prefs.totalAnsweredFlow.first())
        assertEquals(8, prefs.totalCorrectFlow.first())
        assertEquals("remote_name", prefs.usernameFlow.first())
        assertEquals(7 to "2999-01-01", SyncMerge.mergeStreak(1, today, 7, "2999-01-01"))
        // On the same date the larger streak, 4, is kept.
        assertEquals(4 to "2024-05-05", SyncMerge.mergeStreak(4, "2024-05-05", 2, "2024-05-05"))

        // History: deduplicated by lesson and time, newest first, capped at 100.
        val remote = (1..120).map { "c|r$it|1|2|d|done|2|${1000L + it}" } + "c|r1|1|2|d|done|2|1001"
        prefs.mergeHistory(remote)
        val merged = prefs.quizHistoryFlow.first().split(";;;")
        assertEquals(100, merged.size)
        assertEquals(merged.size, merged.toSet().size)
        assertTrue(merged[0].startsWith("c|a|"))
        assertTrue(merged[1].startsWith("c|r120|"))

        // Progress: the newer checkpoint wins, completed lessons drop out.
        prefs.saveLessonProgress(LessonProgress("p", 1, 1, 1, 1, updatedAt = 10))
        // Remote p at stamp 20 beats local p at stamp 10. The entry for a is dropped because a is
        // completed.
        prefs.mergeLessonProgress(mapOf("p" to LessonProgress("p", 3, 2, 1, 1, 20), "a" to LessonProgress("a", 1, 1, 1, 1, 99)))
        val progress = prefs.lessonProgressMapFlow.first()
        assertEquals(3, progress.getValue("p").questionIndex)
        assertFalse("a" in progress)

        // Remote settings apply only when newer; an older remote still fills a blank gender.
        prefs.setLanguage("hi")
        // Stamp 1 is older than the one setLanguage just wrote, so the language stays. The blank
        // gender and the key, empty since emptyStores, are still filled from the remote values.
        prefs.applyRemoteSettings(remoteSettings(1), "male", "rk")
        assertEquals("hi", prefs.languageFlow.first())
        assertEquals("male", prefs.genderFlow.first())
        assertEquals("rk", prefs.userGeminiKey())
        // A stamp of Long.MAX_VALUE is newer than any local stamp, so the remote language applies.
        prefs.applyRemoteSettings(remoteSettings(Long.MAX_VALUE), "", "")
        assertEquals("ur", prefs.languageFlow.first())
    }

    /**
     * Only the stamp varies; the remote language ur differs from local hi, so it shows whether the
     * settings applied.
     */
    private fun remoteSettings(updatedAt: Long) =
        SyncedSettings("ur", "LIGHT", 1f, sound = true, haptics = true, music = true, autoplay = false, updatedAt = updatedAt)
}
