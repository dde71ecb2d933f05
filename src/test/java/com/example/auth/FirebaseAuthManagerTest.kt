/*
 * Drives FirebaseAuthManager through guest sign-in and Google linking, with
 * LocalGoogleAccountProvider supplying the account. localSignInProvider turns off the framework
 * credential service so that provider is reached. Each test starts signed out, and the account is
 * cleared afterwards so it cannot carry over. Callbacks arrive through MainScope, so the test
 * advances the main looper with idleUntil until one has run.
 */
package com.example.auth

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.analytics.QuizAnalyticsService
import com.example.stubs.LocalGoogleAccountProvider
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FirebaseAuthManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before fun signedOut() {
        FirebaseAuth.getInstance().signOut()
        TestSupport.localSignInProvider()
    }

    @After fun noAccount() {
        LocalGoogleAccountProvider.account = null
    }

    private fun signIn(manager: FirebaseAuthManager): Pair<Boolean, String?> {
        var outcome: Pair<Boolean, String?>? = null
        // The callback fires on the main scope; outcome stays null until idleUntil has run the
        // looper far enough.
        manager.signInWithGoogle(activity, MainScope()) { ok, error -> outcome = ok to error }
        TestSupport.idleUntil { outcome != null }
        return outcome!!
    }

    /**
     * Linking Google to the anonymous guest keeps the guest's uid and fills in email and name. A
     * second guest signing in with the same account ends up with the first uid, because the
     * account is already linked.
     */
    @Test fun guestThenGoogleAccountLinksAndKeepsTheUid() {
        val manager = FirebaseAuthManager(activity)
        assertTrue(manager.profileState.value.isGuest)
        var guest = false
        manager.continueAsGuest(MainScope()) { guest = it }
        TestSupport.idleUntil { guest }
        val anonymous = manager.profileState.value
        assertTrue(anonymous.isAnonymous && anonymous.isGuest)

        LocalGoogleAccountProvider.account = LocalGoogleAccountProvider.Account("amina@example.org", "Amina")
        assertEquals(true to null, signIn(manager))
        val profile = manager.profileState.value
        // The uid comparison shows the account was linked to the anonymous user, not signed in as
        // a new one.
        assertEquals(anonymous.uid, profile.uid)
        assertEquals("amina@example.org", profile.email)
        assertEquals("Amina", profile.displayName)
        assertFalse(profile.isGuest)

        // The same account on a fresh guest can't be linked twice: it signs in to the first user.
        manager.signOut()
        guest = false
        manager.continueAsGuest(MainScope()) { guest = it }
        TestSupport.idleUntil { guest }
        signIn(manager)
        assertEquals(anonymous.uid, manager.profileState.value.uid)
    }

    /**
     * With no account the sign-in fails with a non-blank error, which describeSignInFailure turns
     * into a message starting "No Google account". The profile is left not syncing.
     */
    @Test fun noGoogleAccountGivesAFailureMessage() {
        val manager = FirebaseAuthManager(activity)
        val (ok, error) = signIn(manager)
        assertFalse(ok)
        assertTrue(error!!.isNotBlank())
        assertTrue(AppSignature.describeSignInFailure(activity, error).startsWith("No Google account"))
        assertFalse(manager.profileState.value.isSyncing)
    }

    /**
     * Events are read back from log lines under the FirebaseAnalytics tag, each starting with the
     * event name and carrying its parameters as key=value pairs.
     */
    @Test fun analyticsEventsAreLogged() {
        val analytics = QuizAnalyticsService(activity)
        analytics.logLessonStart("pillars", "pillars_l1", 4)
        analytics.logAuthEvent("google", true)
        val logged = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(logged.any { it.startsWith("quiz_lesson_start") && "lesson_id=pillars_l1" in it && "total_questions=4" in it })
        assertTrue(logged.any { it.startsWith("user_auth_action") && "method=google" in it })
    }
}
