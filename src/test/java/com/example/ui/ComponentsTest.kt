/*
 * Compose UI tests, run under Robolectric, for the voice sheet, its API key editor, the username
 * dialog and AnswerReviewDialog. Before each test, the stores are emptied and microphone
 * permission is granted, and every component is wrapped so that LocalQuizSounds has a
 * QuizSoundManager to read. GeminiStandInRule supplies the keys and the server whose behaviour the
 * voice tests switch. The tests interact through tags and visible text and wait with waitUntil for
 * asynchronous results, such as a greeting, a spoken reply or a rejected key, to appear on screen.
 */
package com.example.ui

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.ai.GeminiStandInRule
import com.example.audio.QuizSoundManager
import com.example.data.repository.QuizRepository
import com.example.data.storage.UserPreferences
import com.example.ui.components.AnswerReviewDialog
import com.example.ui.components.LiveVoiceScholarSheet
import com.example.ui.components.LocalQuizSounds
import com.example.ui.components.UsernameSelectionDialog
import com.example.ui.viewmodel.AnswerReviewRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@OptIn(ExperimentalMaterial3Api::class)
@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    @get:Rule val standIn = GeminiStandInRule()
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The RuleChain makes TestSupport's host activity rule set up before, and tear down after, the
     * compose rule that launches ComponentActivity.
     */
    @get:Rule val host: RuleChain = RuleChain.outerRule(TestSupport.hostActivityRule()).around(compose)
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun micGranted() {
        TestSupport.emptyStores(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Each call shows the sheet fully expanded, with the fixed question "How many pillars?", the
     * answer "Five" and language "en"; only the signed-in flag varies between tests.
     */
    private fun sheet(signedIn: Boolean) = compose.setContent {
        CompositionLocalProvider(LocalQuizSounds provides QuizSoundManager(app)) {
            LiveVoiceScholarSheet(rememberModalBottomSheetState(skipPartiallyExpanded = true), "How many pillars?", "Five", "en", signedIn, onDismiss = {})
        }
    }

    @Test fun voiceSheetAsksASignedOutUserToSignIn() {
        sheet(signedIn = false)
        compose.onNodeWithTag("voice_sign_in_button").assertExists()
    }

    @Test fun voiceSheetWithAnOwnKeyGreetsOverLive() {
        // This stores a key that GeminiStandInRule accepts, so the sheet can open a live session
        // instead of showing the key editor.
        runBlocking { UserPreferences(app).setUserGeminiKey(GeminiStandInRule.KEY) }
        sheet(signedIn = true)
        // The test passes once the question text appears anywhere on screen, matched as a
        // substring, within 10 seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(substring = true, text = "How many pillars?").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun voiceSheetFallsBackWhenLiveFailsAndAnswersASpokenQuestion() {
        // With live sessions turned off on GeminiStandInRule's server, the sheet is expected to
        // fall back to speech recognition.
        standIn.server.live = false
        TestSupport.recognitionService(app)
        runBlocking { UserPreferences(app).setUserGeminiKey(GeminiStandInRule.KEY) }
        sheet(signedIn = true)
        // The "Listening to you..." prompt shows that recognition has started; only after that is
        // there a recognizer to feed results to.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Listening to you...").fetchSemanticsNodes().isNotEmpty() }
        // The Robolectric shadow delivers "What is zakat" to the latest SpeechRecognizer as if the
        // user had spoken it.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("What is zakat")) })
        // The answer shown is expected to quote the recognized question back.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(substring = true, text = "You asked about: What is zakat").fetchSemanticsNodes().isNotEmpty() }
    }

    @Config(qualifiers = "w360dp-h780dp-xhdpi")
    @Test fun keyEditorRefusesAMalformedKeyAndSavesAnAcceptedOne() {
        // The stores were emptied in micGranted, so a signed-in user has no key yet and the sheet
        // shows the key editor.
        sheet(signedIn = true)
        compose.onNodeWithTag("api_key_field").performTextInput("short key")
        // "short key" fails the format check, so saving stays disabled until a well-formed key is
        // typed.
        compose.onNodeWithTag("save_api_key_button").assertIsNotEnabled()
        compose.onNodeWithTag("api_key_field").performTextReplacement(GeminiStandInRule.BAD_KEY)
        compose.onNodeWithTag("save_api_key_button").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(substring = true, text = "rejected this key").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("api_key_field").performTextReplacement(GeminiStandInRule.KEY)
        compose.onNodeWithTag("save_api_key_button").performClick()
        // Saved, the key opens the voice chat: the editor gives way.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("api_key_editor").fetchSemanticsNodes().isEmpty() }
        // The accepted key must also be persisted to UserPreferences, not just hide the editor.
        assertEquals(GeminiStandInRule.KEY, runBlocking { UserPreferences(app).userGeminiKey() })
    }

    @Test fun usernameDialogTakesOnlyThreeToTwentyLettersDigitsOrUnderscores() {
        val saved = mutableListOf<String>()
        compose.setContent {
            CompositionLocalProvider(LocalQuizSounds provides QuizSoundManager(app)) {
                // onSave records each submitted name and reports success through done(true, null).
                UsernameSelectionDialog("", onDismiss = {}, onSave = { name, done -> saved += name; done(true, null) })
            }
        }
        compose.onNodeWithText("Username").performTextInput("ab")
        // "ab" is below the three-character minimum, so Save stays disabled.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Username").performTextInput("-d!")
        compose.onNodeWithText("Save").performClick()
        // The appended "-d!" leaves only "d", so the field holds "abd" and exactly that one name
        // is saved.
        assertEquals(listOf("abd"), saved)
    }

    @Test fun answerReviewMarksEachAnswer() {
        val questions = QuizRepository(app).getCategories().first().lessons.first().questions
        // The first record answers correctly, and the second picks any option other than the
        // correct one.
        val reviews = listOf(
            AnswerReviewRecord(questions[0], questions[0].correctOptionId, isCorrect = true, questionNumber = 1),
            AnswerReviewRecord(questions[1], questions[1].options.first { it.id != questions[1].correctOptionId }.id, isCorrect = false, questionNumber = 2),
        )
        compose.setContent {
            CompositionLocalProvider(LocalQuizSounds provides QuizSoundManager(app)) {
                AnswerReviewDialog(reviews, "en", onDismiss = {})
            }
        }
        // Newest first: the wrong second answer, then the right first one.
        compose.onNodeWithText("Wrong").assertExists()
        // The wrong answer also shows a "Correct answer" line for the right option.
        compose.onNodeWithText("Correct answer").assertExists()
        // "Earlier" steps back to the first record, which was answered correctly.
        compose.onNodeWithText("Earlier").performClick()
        compose.onNodeWithText("Correct").assertExists()
        compose.onNodeWithText("Your answer ✓").assertExists()
    }
}
