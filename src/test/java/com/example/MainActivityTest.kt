package com.example

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.LayoutDirection
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.example.ai.GeminiStandInRule
import com.example.data.storage.ThemeMode
import com.example.data.storage.UserPreferences
import com.example.data.storage.dataStore
import com.example.stubs.LocalGoogleAccountProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
// 320dp wide, as the start driver: at 360dp and wider the username dialog's focused field never lets Compose go idle here.
@Config(qualifiers = "w320dp-h780dp-xhdpi")
class MainActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    // Before the activity starts: empty stores (or a returning user's), the microphone granted,
    // a network, and the local Google sign-in provider.
    private val install = object : ExternalResource() {
        // Runs first in the chain, so every test starts from emptied stores and signed out of
        // Firebase, whatever the previous test left.
        override fun before() {
            TestSupport.emptyStores(app)
            TestSupport.online(app)
            TestSupport.localSignInProvider()
            FirebaseAuth.getInstance().signOut()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        }
    }
    private val standIn = GeminiStandInRule()
    /**
     * Not annotated as a rule itself; it takes effect only as the innermost link of chain.
     */
    val rule = createAndroidComposeRule<MainActivity>()
    // A test marked @Returning starts as a user who finished onboarding; @IntroSeen, after a sign-out.
    annotation class Returning
    annotation class IntroSeen
    private val stored = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                runBlocking {
                    app.dataStore.edit {
                        if (description.getAnnotation(Returning::class.java) != null) {
                            it[UserPreferences.KEY_ONBOARDING_COMPLETED] = true
                            it[UserPreferences.KEY_PERMISSIONS_ONBOARDED] = true
                        }
                        if (description.getAnnotation(IntroSeen::class.java) != null) it[UserPreferences.KEY_INTRO_SEEN] = true
                    }
                }
                base.evaluate()
            }
        }
    }
    /**
     * Outer rules set up first, so install, standIn and stored have all finished before rule
     * launches the activity.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(install).around(standIn).around(stored).around(rule)

    /**
     * The provider's account is shared static state, so it is cleared after each test.
     */
    @After fun noAccount() {
        LocalGoogleAccountProvider.account = null
    }

    /**
     * Polls for up to 10 s for any node with the text; waitUntil throws if none appears.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        waitFor(text)
        // When several nodes carry the same text, the first match is clicked.
        rule.onAllNodesWithText(text)[0].performClick()
    }

    @Test fun firstLaunchWelcomesInUrduRightToLeftAndAGuestReachesTheHub() {
        tap("اردو")
        waitFor("اپنی زبان منتخب کریں")
        // Once Urdu is chosen, the layout runs right to left.
        assertEquals(LayoutDirection.Rtl, rule.onNodeWithText("اپنی زبان منتخب کریں").fetchSemanticsNode().layoutInfo.layoutDirection)
        tap("آگے")
        rule.onNodeWithTag("permissions_continue_button").performClick()
        // Three slides: the first two presses move the pager forward and the third opens the
        // sign-in stage; the 600 ms of clock after each press lets the page animation finish.
        repeat(3) { tap("آگے"); rule.mainClock.advanceTimeBy(600) }
        tap("بطور مہمان جاری رکھیں")
        waitFor("ہوم")
        // A fresh guest has no lesson history yet.
        tap("تاریخچہ")
        waitFor("ابھی کوئی سبق نہیں")
        // The language sticks, and the next start lands on the hub.
        rule.activityRule.scenario.recreate()
        waitFor("ہوم")
    }

    @Returning
    @Test fun aLessonIsPlayedExitedResumedFromHistoryFinishedAndReviewed() {
        tap("Pillars of Islam")
        tap("Start")
        tap("Five")
        rule.onNodeWithTag("quiz_continue").performClick()
        // Exits after answering the first question, so the saved progress points at question 2.
        rule.onNodeWithTag("quiz_exit").performClick()
        tap("History")
        tap("Resume")
        waitFor("Question 2 of 4", substring = true)
        tap("Five")
        rule.onNodeWithTag("quiz_continue").performClick()
        tap("Zakah")
        rule.onNodeWithTag("quiz_continue").performClick()
        tap("The Kaaba")
        rule.onNodeWithTag("quiz_continue").performClick()
        waitFor("Lesson complete!")
        // All four answers were correct, including the one given before the exit.
        rule.onNodeWithText("Score: 4 / 4").assertExists()
        tap("Review answers")
        waitFor("Your answer ✓")
        // Effects of the finished lesson: a tone was played, an analytics event with score=4 was
        // logged, and the history string holds the lesson id with 4 of 4.
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("quiz_lesson_complete") && "score=4" in it.msg })
        assertTrue(runBlocking { UserPreferences(app).quizHistoryFlow.first() }.contains("|pillars_l1|4|4|"))
    }

    @IntroSeen
    @Test fun googleSignInChoosesAUsernameSyncsAndSignsOut() {
        LocalGoogleAccountProvider.account = LocalGoogleAccountProvider.Account("maryam@example.org", "Maryam")
        // With only the intro flag set, the test waits for the sign-in button rather than stepping
        // through the splash.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("welcome_sign_in").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("welcome_sign_in").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("username_input").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("username_input").performTextReplacement("maryam_2")
        rule.onNodeWithTag("confirm_username_button").performClick()
        tap("Profile")
        waitFor("maryam@example.org")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val users = FirebaseFirestore.getInstance().collection("users")
        // Reads the user document by the signed-in uid straight from Firestore to check that the
        // chosen name was written.
        assertEquals("maryam_2", users.document(uid).get().result.getString("username"))
        // Profile → Change username: a name another account holds is refused, a free one is kept.
        FirebaseFirestore.getInstance().collection("usernames").document("khadija").set(mapOf("uid" to "another-account"))
        tap("Change username")
        val field = hasSetTextAction() and hasText("Username", substring = true)
        rule.onNode(field).performTextReplacement("khadija")
        tap("Save")
        waitFor("already taken", substring = true)
        // After the refusal, the stored name is still the one chosen at sign-in.
        assertEquals("maryam_2", users.document(uid).get().result.getString("username"))
        rule.onNode(field).performTextReplacement("maryam_3")
        tap("Save")
        waitFor("@maryam_3")
        assertEquals("maryam_3", users.document(uid).get().result.getString("username"))
        tap("Sign out")
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("sign_out_confirm_button").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("sign_out_confirm_button").performClick()
        // Signing out ends back at the welcome screen's sign-in button.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("welcome_sign_in").fetchSemanticsNodes().isNotEmpty() }
    }

    @Returning
    @Test fun theTextScholarAnswersATypedQuestionThenASpokenOne() {
        runBlocking { UserPreferences(app).setUserGeminiKey(GeminiStandInRule.KEY) }
        tap("Pillars of Islam")
        tap("Start")
        tap("Five")
        rule.onNodeWithTag("scholar_query").performTextInput("Why five pillars")
        tap("Why is this the answer?")
        waitFor("You asked about: Why five pillars", substring = true)
        // Pressing the mic creates a recognizer, and triggering its results feeds in the spoken
        // question.
        rule.onNodeWithTag("scholar_mic").performClick()
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("What is zakat")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        waitFor("You asked about: What is zakat", substring = true)
    }

    @Returning
    @Test fun aPinchShowsTheSizePillAndTheSizeIsKeptWhenTheFingersLift() {
        waitFor("Home")
        // Fingers move from 100 px to 125 px either side of centre, a spread of 250/200 = 1.25,
        // which is the scale later read back from preferences.
        rule.onRoot().performTouchInput { down(0, center - Offset(100f, 0f)); down(1, center + Offset(100f, 0f)); moveTo(0, center - Offset(125f, 0f)); moveTo(1, center + Offset(125f, 0f)) }
        waitFor("Text 12", substring = true)
        rule.onRoot().performTouchInput { up(0); up(1) }
        // The pill goes once the fingers lift, while the saved scale stays within 1.24 to 1.26.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Text 12", substring = true).fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(5_000) { runBlocking { UserPreferences(app).textScaleFlow.first() } in 1.24f..1.26f }
    }

    @Returning
    @Test fun settingsAreKeptAfterRecreation() {
        waitFor("Home")
        rule.onNodeWithContentDescription("Settings").performClick()
        tap("Dark")
        // Waits until Dark reports Selected, so the choice is applied before the activity is
        // recreated.
        rule.waitUntil(5_000) { rule.onNodeWithText("Dark").fetchSemanticsNode().config.getOrElseNullable(SemanticsProperties.Selected) { null } == true }
        rule.activityRule.scenario.recreate()
        waitFor("Dark")
        rule.onNodeWithText("Dark").assertIsSelected()
    }

    @Test fun aCrashIsSavedAndShownOnTheNextStart() {
        // Calls the installed default handler directly with an exception, so the handler runs
        // without the test thread actually failing; the next start then has to show the message.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom on purpose"))
        rule.activityRule.scenario.recreate()
        waitFor("boom on purpose", substring = true)
        tap("Copy and close")
        // Copy and close must leave no report pending.
        rule.waitUntil(5_000) { CrashReporter.pending(app) == null }
    }
}
