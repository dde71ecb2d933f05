package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import android.os.Bundle
import android.speech.SpeechRecognizer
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Not a test (surefire skips the name): runs the app under Robolectric, with the Gemini and
 * recitation stand-in on 127.0.0.1 and the settings pointed at it, and takes commands on stdin.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 320dp wide: at 360dp and wider, an AlertDialog holding a focused text field never lets Compose go idle here.
@Config(qualifiers = "w320dp-h780dp-xhdpi")
class AppDriver {
    private val standIn = GeminiStandIn(setOf(System.getProperty("standin.key", "AIzaLocalStandInKey0001"))).start().also {
        System.setProperty("gemini.base.url", it.baseUrl)
        System.setProperty("ayah.audio.base.url", "${it.baseUrl}/data")
    }

    // Bytes of tone still to come from the microphone (16 kHz, 16-bit mono: 32,000 a second).
    @Volatile private var toneBytes = 0

    // Seconds of 24 kHz speech (the stand-in's voice) that have gone to the speaker.
    @Volatile private var spoken = 0.0

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun drive() {
        val app = rule.activity.application
        TestSupport.localSignInProvider()
        // Granted up front, so the app's permission stage finds the microphone already allowed.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Robolectric's media player plays any downloaded file for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        TestSupport.online(app)
        TestSupport.recognitionService(app)
        // The microphone gives silence in real time, or a 440 Hz tone while `speak` has some left.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Counts samples across reads, so the sine keeps its phase from one buffer to the
            // next; it only advances while tone is playing.
            private var sample = 0L
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // One millisecond of sleep per 32 bytes matches 32,000 bytes a second: a
                // 3,200-byte read takes 100 ms, so audio arrives at real-time pace.
                Thread.sleep(sizeInBytes / 32L)
                for (i in 0 until sizeInBytes / 2) {
                    // Each 16-bit sample uses up two bytes of toneBytes, so one second of speak
                    // yields 16,000 tone samples at amplitude 8000 before the output falls back to
                    // silence.
                    val v = if (toneBytes > 0) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 16_000)).toInt() else 0
                    // Low byte first, then high byte, which is little-endian PCM.
                    audioData[offsetInBytes + 2 * i] = v.toByte(); audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
                    toneBytes -= 2
                }
                return sizeInBytes
            }
        })
        // Only 24 kHz output counts, at 48,000 bytes a second for 16-bit mono, so 96,000 bytes add
        // 2.0 s; other sample rates are ignored.
        ShadowAudioTrack.addAudioDataListener { _, data, format -> if (format.sampleRate == 24_000) spoken += data.size / 48_000.0 }
        val input = System.`in`.bufferedReader()
        println("Gemini stand-in at ${standIn.baseUrl}; it accepts the key ${System.getProperty("standin.key", "AIzaLocalStandInKey0001")}")
        println("commands: screen | click <text> | tag <test tag> | desc <description> | type <test tag> <text> | tap <x> <y> | back | wait <ms> | account <email> <name> | speak <seconds> | say <text> | pinch <factor> | live on|off | log <tag> | shot <file.png> | quit")
        while (true) {
            print("> "); System.out.flush()
            // End of input gives null and ends the loop just as quit does.
            val line = input.readLine()?.trim() ?: break
            // Everything after the first space; a bare command gets an empty argument.
            val arg = line.substringAfter(' ', "")
            // Any failure, such as no node matching, is printed and the loop moves on to the next
            // command.
            try {
                when (line.substringBefore(' ')) {
                    "quit" -> break
                    "screen" -> {
                        // Every root is printed, so dialogs and popups, which sit in roots of
                        // their own, show up too.
                        rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(rule.onAllNodes(isRoot())[it].printToString()) }
                        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
                        println("speaker: %.1f s of speech played".format(spoken))
                    }
                    "click" -> { rule.onAllNodesWithText(arg)[0].shown().performClick(); rule.waitForIdle(); println("clicked $arg") }
                    "tag" -> { rule.onAllNodesWithTag(arg)[0].shown().performClick(); rule.waitForIdle(); println("clicked $arg") }
                    "desc" -> { rule.onAllNodesWithContentDescription(arg)[0].shown().performClick(); rule.waitForIdle(); println("clicked $arg") }
                    // A field is found by its test tag or, where it has none, by its label.
                    "type" -> { rule.onAllNodes(hasSetTextAction() and (hasTestTag(arg.substringBefore(' ')) or hasText(arg.substringBefore(' '), substring = true)))[0].shown().performTextReplacement(arg.substringAfter(' ')); rule.waitForIdle(); println("typed") }
                    "tap" -> {
                        // Coordinates are pixels within the last root found; both must parse as
                        // floats, or the command fails.
                        val (x, y) = arg.split(' ').map { it.toFloat() }
                        rule.onAllNodes(isRoot()).let { it[it.fetchSemanticsNodes().size - 1] }.performTouchInput { click(Offset(x, y)) }; rule.waitForIdle(); println("tapped")
                    }
                    "speak" -> { toneBytes = ((arg.toDoubleOrNull() ?: 1.0) * 32_000).toInt(); println("speaking") }
                    "say" -> {
                        // Delivers the text to the most recently created recognizer as its result,
                        // as if it had been heard.
                        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(arg)) })
                        rule.waitForIdle(); println("said")
                    }
                    "pinch" -> {
                        // Two fingers spread (or close) about the centre; the size pill is read before they lift.
                        val f = arg.toFloatOrNull() ?: 1.5f
                        // Fingers start 100 px either side of the first root's centre and move out
                        // to 100 times the factor, so 1.5 spreads them to 150 px; the nodes
                        // holding "%" are printed while both fingers are still down.
                        val hub = rule.onAllNodes(isRoot())[0]
                        hub.performTouchInput { down(0, center - Offset(100f, 0f)); down(1, center + Offset(100f, 0f)); moveTo(0, center - Offset(100f * f, 0f)); moveTo(1, center + Offset(100f * f, 0f)) }
                        rule.waitForIdle()
                        rule.onAllNodesWithText("%", substring = true).fetchSemanticsNodes().forEach { println("pill: ${it.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.joinToString()}") }
                        hub.performTouchInput { up(0); up(1) }; rule.waitForIdle(); println("pinched")
                    }
                    "live" -> { standIn.live = arg != "off"; println("live ${if (standIn.live) "on" else "off"}") }
                    "log" -> ShadowLog.getLogsForTag(arg).forEach { println("${it.tag}: ${it.msg}") }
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
                        // Draws the decor view into an ARGB bitmap and saves it as a PNG; the
                        // native graphics mode set on the class is what gives real pixels here.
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
