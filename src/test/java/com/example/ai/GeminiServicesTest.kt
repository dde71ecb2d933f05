package com.example.ai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.ai.GeminiStandInRule.Companion.BAD_KEY
import com.example.ai.GeminiStandInRule.Companion.KEY
import com.example.data.storage.UserPreferences
import com.example.stubs.GeminiStandIn
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class GeminiServicesTest {
    @get:Rule val standIn = GeminiStandInRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test fun textConsultAnswersFromTheRequestAndARefusedKeyGivesTheOfflineText() = runBlocking {
        VoiceKeys.userKey = KEY
        val answer = GeminiScholarService().consultScholar("How many pillars?", "Five", "Why five?", "en")
        assertTrue(answer.explanationText, answer.explanationText.contains("You asked about: Why five?. The answer is Five."))
        VoiceKeys.userKey = BAD_KEY
        val offline = GeminiScholarService().consultScholar("How many pillars?", "Five", "Why five?", "en")
        assertTrue(offline.explanationText.startsWith("The verified answer is \"Five\""))
    }

    @Test fun streamedAnswerIsSpokenSentenceBySentence() = runBlocking {
        VoiceKeys.userKey = KEY
        val written = AtomicInteger()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written.addAndGet(data.size) }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val result = GeminiRealisticVoiceService(app).consultAndSpeak("How many pillars?", "Five", "Why?", "en", {}, {})
            assertEquals(
                listOf("You asked about: Why?.", "The answer is Five.", "This is what the Quran and the authentic Sunnah teach."),
                result.spokenAnswerText.lines(),
            )
            // Every sentence's speech reached the player.
            assertEquals(result.spokenAnswerText.lines().sumOf { GeminiStandIn.speech(it).size }, written.get())
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test fun keyCheckTellsValidRejectedAndUnreachable() = runBlocking {
        assertEquals(KeyCheck.Valid, VoiceKeyCheck.validate(" $KEY "))
        assertEquals(KeyCheck.Rejected, VoiceKeyCheck.validate(BAD_KEY))
        System.setProperty("gemini.base.url", "http://127.0.0.1:1")
        assertTrue(VoiceKeyCheck.validate(KEY) is KeyCheck.Unreachable)
    }

    @Test fun quotaNeedsSignInAllowsOwnKeyAndTenFreeChats() = runBlocking {
        TestSupport.emptyStores(app)
        val quota = VoiceQuota(PrefsQuotaStore(UserPreferences(app)))
        assertEquals(VoiceAccess.SignInRequired, quota.begin(KEY, signedIn = false))
        assertEquals(VoiceAccess.OwnKey(KEY), quota.begin(" $KEY ", signedIn = true))
        assertEquals(VoiceAccess.NoKey, quota.begin(null, signedIn = true))
        VoiceKeys.sharedKey = KEY
        val free = (1..VoiceKeys.FREE_CHAT_LIMIT).map { quota.begin(null, signedIn = true) as VoiceAccess.Free }
        assertEquals(VoiceAccess.Exhausted(10), quota.begin("", signedIn = true))
        // A failed session gives its chat back, once; a committed one keeps it spent.
        free[0].commit(); free[0].refund()
        free[1].refund(); free[1].refund()
        assertEquals(1, quota.remaining())
        assertTrue(quota.begin(null, signedIn = true) is VoiceAccess.Free)
    }
}
