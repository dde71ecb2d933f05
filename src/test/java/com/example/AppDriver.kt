package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.example.stubs.GeminiStandIn
import com.example.stubs.LocalGoogleAccountProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Not a test (surefire skips the name): runs the app under Robolectric, with the Gemini and
 * recitation stand-in on 127.0.0.1 and the settings pointed at it, and takes commands on stdin.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AppDriver {
    private val standIn = GeminiStandIn(setOf(System.getProperty("standin.key", "AIzaLocalStandInKey0001"))).start().also {
        System.setProperty("gemini.base.url", it.baseUrl)
        System.setProperty("ayah.audio.base.url", "${it.baseUrl}/data")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun drive() {
        val app = rule.activity.application
        TestSupport.localSignInProvider()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Robolectric's media player plays any downloaded file for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        TestSupport.online(app)
        val input = System.`in`.bufferedReader()
        println("Gemini stand-in at ${standIn.baseUrl}; it accepts the key ${System.getProperty("standin.key", "AIzaLocalStandInKey0001")}")
        println("commands: screen | click <text> | tag <test tag> | desc <description> | type <test tag> <text> | back | wait <ms> | account <email> <name> | shot <file.png> | quit")
        while (true) {
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val arg = line.substringAfter(' ', "")
            try {
                when (line.substringBefore(' ')) {
                    "quit" -> break
                    "screen" -> {
                        rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(rule.onAllNodes(isRoot())[it].printToString()) }
                        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
                    }
                    "click" -> { rule.onAllNodesWithText(arg)[0].shown().performClick(); rule.waitForIdle(); println("clicked $arg") }
                    "tag" -> { rule.onAllNodesWithTag(arg)[0].shown().performClick(); rule.waitForIdle(); println("clicked $arg") }
                    "desc" -> { rule.onAllNodesWithContentDescription(arg)[0].shown().performClick(); rule.waitForIdle(); println("clicked $arg") }
                    "type" -> { rule.onAllNodesWithTag(arg.substringBefore(' '))[0].shown().performTextInput(arg.substringAfter(' ')); rule.waitForIdle(); println("typed") }
                    "back" -> { rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle(); println("back") }
                    "wait" -> {
                        // In steps, so work that hops between threads and the main thread goes on.
                        repeat(((arg.toLongOrNull() ?: 1000) / 50).toInt()) { rule.mainClock.advanceTimeBy(50); Thread.sleep(50); rule.waitForIdle() }
                        println("waited")
                    }
                    "account" -> { LocalGoogleAccountProvider.account = LocalGoogleAccountProvider.Account(arg.substringBefore(' '), arg.substringAfter(' ')); println("account set") }
                    "shot" -> {
                        val v = rule.activity.window.decorView
                        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                        v.draw(Canvas(bmp))
                        File(arg).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        println("wrote $arg")
                    }
                    "" -> {}
                    else -> println("unknown command")
                }
            } catch (e: Throwable) { println("failed: $e") }
        }
        standIn.stop()
    }

    // A node below the fold is scrolled into view first, as a person would.
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }
}
