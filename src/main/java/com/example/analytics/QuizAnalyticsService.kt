/*
 * Sends quiz, streak, sign-in and tab-navigation events to Firebase Analytics. A lazily built
 * analytics instance is resolved once, on the first log call, and is null when Firebase is not
 * configured. Each log method packs its arguments into a Bundle under fixed keys and logs one
 * named event. Any exception is caught and logged as a warning, so callers never see a failure and
 * need no set call order.
 */
package com.example.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

class QuizAnalyticsService(private val context: Context) {

    /**
     * Kotlin's lazy caches whatever this block returns, including null, so a failed Firebase setup
     * is not retried for the life of this service.
     */
    private val firebaseAnalytics: FirebaseAnalytics? by lazy {
        // Firebase counts as configured only when an app exists or can be initialized
        // and it has a non-blank application id.
        val configured = try {
            val app = try {
                // getInstance throws when no default app exists; initializeApp is then tried
                // instead, and it can return null when it finds no options in the app's resources.
                FirebaseApp.getInstance()
            } catch (e: Exception) {
                FirebaseApp.initializeApp(context)
            }
            // An app whose application id is blank still counts as unconfigured, so no analytics
            // instance is created for it.
            app != null && app.options.applicationId.isNotBlank()
        } catch (e: Exception) {
            false
        }

        if (configured) {
            try {
                FirebaseAnalytics.getInstance(context)
            } catch (e: Exception) {
                Log.w("QuizAnalyticsService", "FirebaseAnalytics not initialized: ${e.message}")
                null
            }
        } else {
            null
        }
    }

    /**
     * Logs the start of a quiz lesson.
     */
    fun logLessonStart(category: String, lessonId: String, totalQuestions: Int) {
        try {
            val bundle = Bundle().apply {
                putString("category_id", category)
                putString("lesson_id", lessonId)
                putInt("total_questions", totalQuestions)
            }
            // With no analytics instance, the safe call drops the event without logging anything.
            firebaseAnalytics?.logEvent("quiz_lesson_start", bundle)
        } catch (e: Exception) {
            Log.w("QuizAnalyticsService", "Failed to log quiz_lesson_start: ${e.message}")
        }
    }

    /**
     * Logs the end of a quiz lesson with its score and remaining hearts.
     */
    fun logLessonComplete(
        category: String,
        lessonId: String,
        score: Int,
        totalQuestions: Int,
        heartsRemaining: Int
    ) {
        try {
            // Integer division truncates, so 7 of 9 gives 700 / 9 = 77; a zero question count
            // yields 0 instead of dividing by zero.
            val percentage = if (totalQuestions > 0) (score * 100 / totalQuestions) else 0
            val bundle = Bundle().apply {
                putString("category_id", category)
                putString("lesson_id", lessonId)
                putInt("score", score)
                putInt("total_questions", totalQuestions)
                putInt("score_percentage", percentage)
                putInt("hearts_remaining", heartsRemaining)
            }
            firebaseAnalytics?.logEvent("quiz_lesson_complete", bundle)
        } catch (e: Exception) {
            Log.w("QuizAnalyticsService", "Failed to log quiz_lesson_complete: ${e.message}")
        }
    }

    /**
     * Logs a streak milestone.
     */
    fun logStreakMilestone(streak: Int) {
        try {
            val bundle = Bundle().apply {
                putInt("streak_days", streak)
            }
            // Logs whatever streak value it is given; nothing here checks that the value is
            // actually a milestone.
            firebaseAnalytics?.logEvent("streak_milestone", bundle)
        } catch (e: Exception) {
            Log.w("QuizAnalyticsService", "Failed to log streak_milestone: ${e.message}")
        }
    }

    /**
     * Logs an authentication attempt and whether it succeeded.
     */
    fun logAuthEvent(method: String, isSuccess: Boolean) {
        try {
            val bundle = Bundle().apply {
                putString("method", method)
                putBoolean("is_success", isSuccess)
            }
            firebaseAnalytics?.logEvent("user_auth_action", bundle)
        } catch (e: Exception) {
            Log.w("QuizAnalyticsService", "Failed to log user_auth_action: ${e.message}")
        }
    }

    /**
     * Logs navigation to a tab.
     */
    fun logSessionActivity(tabName: String) {
        try {
            val bundle = Bundle().apply {
                putString("active_tab", tabName)
            }
            firebaseAnalytics?.logEvent("session_navigation", bundle)
        } catch (e: Exception) {
            Log.w("QuizAnalyticsService", "Failed to log session_navigation: ${e.message}")
        }
    }
}
