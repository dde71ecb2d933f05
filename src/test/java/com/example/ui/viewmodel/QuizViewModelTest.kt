/*
 * Drives a real QuizViewModel, created through AndroidViewModelFactory under Robolectric, through
 * first launch, a full lesson with save and resume, game over with retry, and a Google sign-in
 * that claims a username, syncs settings, signs out and signs back in. Each test starts from
 * emptied stores, online, with the local sign-in provider installed and no Firebase user. Its view
 * models live in one ViewModelStore that is cleared afterwards. Asynchronous effects are awaited
 * with TestSupport.idleUntil, and the tests check both uiState and the values persisted in
 * UserPreferences, read through the stored helper.
 */
package com.example.ui.viewmodel

import android.app.Activity
import android.app.Application
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.data.storage.ThemeMode
import com.example.data.storage.UserPreferences
import com.example.stubs.LocalGoogleAccountProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun freshInstall() {
        TestSupport.emptyStores(app)
        TestSupport.online(app)
        TestSupport.localSignInProvider()
        // FirebaseAuth.getInstance() returns one object for the whole process, so a user left
        // behind by an earlier test is dropped here.
        FirebaseAuth.getInstance().signOut()
    }

    // View models live in a store that is cleared after each test, and the main thread runs until
    // their work has wound down: an edit left queued on it would block the stores for later tests.
    private val store = ViewModelStore()

    @After fun clearViewModels() {
        // The Google account is a static field, so it is reset here; the next test then starts
        // with no account on the device.
        LocalGoogleAccountProvider.account = null
        store.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * The key is the store's current size, so each call creates a fresh view model instead of
     * returning the cached one: the first call uses key "0" and the second "1". The call returns
     * only once startup has resolved and categories have loaded.
     */
    private fun started(): QuizViewModel =
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))["${store.keys().size}", QuizViewModel::class.java].also { vm ->
        TestSupport.idleUntil { vm.uiState.value.startupResolved && vm.uiState.value.categoriesLoaded }
    }

    /**
     * This reads the current value of one preferences flow, meaning what has been persisted rather
     * than what uiState shows.
     */
    private fun <T> QuizViewModel.stored(flow: UserPreferences.() -> Flow<T>): T = runBlocking { preferences.flow().first() }

    /**
     * Answers the question currently shown, choosing either its correct option or the first option
     * that is not correct.
     */
    private fun QuizViewModel.answer(correct: Boolean) {
        val q = uiState.value.activeLesson!!.questions[uiState.value.questionIndex]
        selectOption(if (correct) q.correctOptionId else q.options.first { it.id != q.correctOptionId }.id)
    }

    @Test fun firstLaunchWelcomesThenAGuestReachesTheHub() {
        val vm = started()
        assertEquals(AppScreen.Welcome, vm.uiState.value.currentScreen)
        var guest = false
        vm.continueAsGuest { guest = it }
        TestSupport.idleUntil { guest }
        vm.completeOnboarding()
        assertEquals(AppScreen.MainHub, vm.uiState.value.currentScreen)
        assertTrue(vm.userProfile.value.isGuest)
        // The next start lands on the hub, permissions included.
        TestSupport.idleUntil { vm.stored { permissionsOnboardedFlow } }
        assertEquals(AppScreen.MainHub, started().uiState.value.currentScreen)
    }

    @Test fun aLessonIsPlayedSavedResumedAndFinished() {
        val vm = started()
        val category = vm.uiState.value.categories.first()
        val lesson = category.lessons.first()
        vm.startLesson(category, lesson)
        assertEquals(2, vm.uiState.value.maxHearts)
        // The progress entry must exist before answering, so that saveAndExitQuiz updates it.
        TestSupport.idleUntil { lesson.lessonId in vm.lessonProgressMap.value }
        vm.answer(correct = true)
        assertEquals(1, vm.uiState.value.score)
        // Exit after the revealed answer: the lesson resumes at the next question, scored once.
        vm.saveAndExitQuiz()
        TestSupport.idleUntil { vm.lessonProgressMap.value[lesson.lessonId]?.questionIndex == 1 }
        vm.startLesson(category, lesson)
        // Resuming lands on question 1 with score still 1, so the answer given before exiting is
        // not counted a second time.
        assertEquals(1 to 1, vm.uiState.value.questionIndex to vm.uiState.value.score)
        vm.answer(correct = false)
        assertEquals(1, vm.uiState.value.heartsRemaining)
        repeat(2) { vm.nextQuestion(); vm.answer(correct = true) }
        // Moving past the last question ends the lesson.
        vm.nextQuestion()
        assertEquals(AppScreen.LessonResult, vm.uiState.value.currentScreen)
        TestSupport.idleUntil { lesson.lessonId in vm.stored { completedLessonsFlow } }
        assertEquals(1, vm.stored { streakFlow })
        assertEquals(4 to 3, vm.stored { totalAnsweredFlow } to vm.stored { totalCorrectFlow })
        assertTrue(vm.stored { quizHistoryFlow }.startsWith("${category.id}|${lesson.lessonId}|3|4|"))
    }

    @Test fun lastHeartLostIsGameOverAndRetryStartsAgain() {
        val vm = started()
        val category = vm.uiState.value.categories.first()
        vm.startLesson(category, category.lessons.first())
        // Two wrong answers take the hearts from 2 to 0, which triggers game over.
        vm.answer(correct = false); vm.nextQuestion(); vm.answer(correct = false)
        assertTrue(vm.uiState.value.showGameOverDialog)
        TestSupport.idleUntil { "|failed|" in vm.stored { quizHistoryFlow } }
        vm.retryLesson()
        val state = vm.uiState.value
        // Retry resets to question 0 with score 0 and two hearts.
        assertEquals(listOf(0, 0, 2), listOf(state.questionIndex, state.score, state.heartsRemaining))
        assertFalse(state.showGameOverDialog)
    }

    @Test fun googleSignInChoosesAUsernameSyncsAndSignsOut() {
        LocalGoogleAccountProvider.account = LocalGoogleAccountProvider.Account("yusuf@example.org", "Yusuf")
        val vm = started()
        // signInWithGoogle needs a real Activity, so a minimal one is built and brought through
        // setup.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        vm.signInWithGoogle(activity)
        // A newly signed-in account has no username yet, so it is sent to ChooseUsername.
        TestSupport.idleUntil { vm.uiState.value.currentScreen == AppScreen.ChooseUsername }
        val uid = vm.userProfile.value.uid
        var claimed: Pair<Boolean, String?>? = null
        vm.claimUsername("yusuf_1") { ok, error -> claimed = ok to error }
        TestSupport.idleUntil { claimed != null && vm.uiState.value.currentScreen == AppScreen.MainHub }
        assertEquals(true to null, claimed)

        // A setting changed here reaches the user document.
        vm.setThemeMode(ThemeMode.DARK)
        // The test polls the user document until its nested settings map carries theme "DARK",
        // showing that the local change was pushed.
        TestSupport.idleUntil {
            @Suppress("UNCHECKED_CAST")
            val settings = FirebaseFirestore.getInstance().collection("users").document(uid).get().result.get("settings") as Map<String, Any?>?
            settings?.get("theme") == "DARK"
        }
        assertEquals("yusuf_1", FirebaseFirestore.getInstance().collection("users").document(uid).get().result.getString("username"))

        vm.requestSignOut()
        // The test waits until sign-out asks for confirmation with everything already saved.
        TestSupport.idleUntil { vm.signOutStep.value == SignOutStep.Confirm(saved = true) }
        vm.confirmSignOut()
        TestSupport.idleUntil { vm.signOutStep.value == SignOutStep.Idle && vm.userProfile.value.isGuest }
        val state = vm.uiState.value
        assertEquals(AppScreen.Welcome, state.currentScreen)
        assertTrue(state.startupResolved && state.welcomeAtSignIn)
        // Signing out resets local settings, so the theme returns to SYSTEM.
        assertEquals(ThemeMode.SYSTEM, vm.stored { themeModeFlow })

        // Signing in again pulls the account back: its name and settings return.
        vm.signInWithGoogle(activity)
        TestSupport.idleUntil { vm.uiState.value.currentScreen == AppScreen.MainHub }
        TestSupport.idleUntil { vm.stored { themeModeFlow } == ThemeMode.DARK }
        assertEquals("yusuf_1", vm.stored { usernameFlow })
    }
}
