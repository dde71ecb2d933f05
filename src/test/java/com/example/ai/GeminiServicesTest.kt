/*
 * Exercises the Gemini-backed services against the server that GeminiStandInRule starts, which
 * accepts KEY and refuses BAD_KEY. The rule clears VoiceKeys after each test, so each test sets
 * the user or shared key it needs before calling a service. Spoken output is checked through
 * Robolectric shadows. A ShadowAudioTrack listener counts the bytes handed to the player.
 * ShadowTextToSpeech stands in for the system engine. The quota test runs on emptied preference
 * stores, because free-chat use is persisted through UserPreferences.
 */
package com.example.ai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.ai.GeminiStandInRule.Companion.BAD_KEY
import com.example.ai.GeminiStandInRule.Companion.KEY
import com.example.data.storage.UserPreferences
import com.example.stubs.GeminiStandIn
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class GeminiServicesTest {
    @get:Rule val standIn = GeminiStandInRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * The expected text holds both the follow-up question and the answer passed in, so the reply
     * was built from what this request sent. With the refused key the service still returns text,
     * starting with the verified answer quoted.
     */
    @Test fun textConsultAnswersFromTheRequestAndARefusedKeyGivesTheOfflineText() = runBlocking {
        VoiceKeys.userKey = KEY
        val answer = GeminiScholarService().consultScholar("How many pillars?", "Five", "Why five?", "en")
        assertTrue(answer.explanationText, answer.explanationText.contains("You asked about: Why five?. The answer is Five."))
        VoiceKeys.userKey = BAD_KEY
        val offline = GeminiScholarService().consultScholar("How many pillars?", "Five", "Why five?", "en")
        assertTrue(offline.explanationText.startsWith("The verified answer is \"Five\""))
    }

    /**
     * The listener is registered on ShadowAudioTrack globally, so the finally block removes it
     * even when an assertion fails; otherwise it would keep counting in later tests.
     */
    @Test fun streamedAnswerIsSpokenSentenceBySentence() = runBlocking {
        VoiceKeys.userKey = KEY
        val written = AtomicInteger()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written.addAndGet(data.size) }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            // Each line of spokenAnswerText is one sentence. The byte total below equals the sum
            // of GeminiStandIn.speech for each line, so every sentence's audio was written once.
            val result = GeminiRealisticVoiceService(app).consultAndSpeak("How many pillars?", "Five", "Why?", "en", {}, {})
            assertEquals(
                listOf("You asked about: Why?.", "The answer is Five.", "This is what the Quran and the authentic Sunnah teach."),
                result.spokenAnswerText.lines(),
            )
            // Every sentence's speech reached the player.
            assertEquals(result.spokenAnswerText.lines().sumOf { GeminiStandIn.speech(it).size }, written.get())
            // A refused answer request gives the fixed answer, not an empty one.
            VoiceKeys.userKey = BAD_KEY
            val refused = GeminiRealisticVoiceService(app).consultAndSpeak("How many pillars?", "Five", "Why?", "en", {}, {})
            assertTrue(refused.spokenAnswerText, refused.spokenAnswerText.startsWith("The authentic answer is \"Five\""))
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    /**
     * The greetings run on Dispatchers.IO because each waits for a completion report that never
     * arrives here. The test can only pass if replacing the listener, and stopAudio, end those
     * waits.
     */
    @Test fun systemVoiceStoppedOrReplacedEndsItsWait() = runBlocking {
        // A male English voice, as a phone has one; the engine reports done only when the main looper runs, which it doesn't here.
        ShadowTextToSpeech.addVoice(Voice("en-in-x-male", Locale("en", "IN"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, setOf("male")))
        val service = GeminiRealisticVoiceService(app)
        val first = launch(Dispatchers.IO) { service.greet("en", {}, {}) }
        // The engine is created inside greet, so the test polls until an instance exists before
        // reaching its shadow.
        withTimeout(5_000) { while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null) delay(10) }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow does not call the init listener by itself; reporting SUCCESS lets the service
        // go on and speak.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        withTimeout(5_000) { while (tts.spokenTextList.isEmpty()) delay(10) }
        // A newer greeting replaces the first one's listener; the first still ends.
        val second = launch(Dispatchers.IO) { service.greet("en", {}, {}) }
        // withTimeout turns a wait that never ends into a failure rather than a hung test.
        withTimeout(5_000) { first.join() }
        withTimeout(5_000) { while (tts.spokenTextList.size < 2) delay(10) }
        // Only stopAudio can end the second wait, since no completion is ever reported.
        service.stopAudio()
        withTimeout(5_000) { second.join() }
    }

    /**
     * The surrounding spaces in the first call show that validate trims the key before checking
     * it.
     */
    @Test fun keyCheckTellsValidRejectedAndUnreachable() = runBlocking {
        assertEquals(KeyCheck.Valid, VoiceKeyCheck.validate(" $KEY "))
        assertEquals(KeyCheck.Rejected, VoiceKeyCheck.validate(BAD_KEY))
        // An address the test expects to refuse connections, so the check reports Unreachable
        // instead of Rejected; the rule clears the property afterwards.
        System.setProperty("gemini.base.url", "http://127.0.0.1:1")
        assertTrue(VoiceKeyCheck.validate(KEY) is KeyCheck.Unreachable)
    }

    /**
     * Worked trace: all FREE_CHAT_LIMIT chats are spent, and a blank key then gives Exhausted(10).
     * free[0] is committed, so its refund returns nothing. free[1] is refunded twice but returns
     * one chat, leaving remaining() at 1 and allowing one more Free session.
     */
    @Test fun quotaNeedsSignInAllowsOwnKeyAndTenFreeChats() = runBlocking {
        TestSupport.emptyStores(app)
        val quota = VoiceQuota(PrefsQuotaStore(UserPreferences(app)))
        assertEquals(VoiceAccess.SignInRequired, quota.begin(KEY, signedIn = false))
        // The key is trimmed before it is wrapped in OwnKey.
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
