/*
 * Runs a GeminiLiveSession over a LiveClient against the rule's server and records every listener
 * callback as a string event. The list is synchronized because callbacks may arrive on session
 * threads while idleUntil polls it from the test thread. greetOnStart makes the session speak
 * first, so a full model turn happens without any user audio.
 */
package com.example.ai

import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.ai.GeminiStandInRule.Companion.BAD_KEY
import com.example.ai.GeminiStandInRule.Companion.KEY
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSessionTest {
    @get:Rule val standIn = GeminiStandInRule()

    /**
     * onLevel is ignored because level values vary from run to run and would clutter the event
     * list.
     */
    private class Recorder : GeminiLiveSession.Listener {
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun onReady(model: String) { events += "ready $model" }
        override fun onState(state: GeminiLiveSession.State) { events += "state $state" }
        override fun onUserText(text: String) { events += "user $text" }
        override fun onModelText(text: String) { events += "model $text" }
        override fun onFailed(kind: LiveFailure, reason: String) { events += "failed $kind" }
        override fun onLevel(level: Float) {}
    }

    private fun session(key: String, recorder: Recorder) = GeminiLiveSession(
        ApplicationProvider.getApplicationContext(), LiveClient(key, "en", "How many pillars?", "Five"), "en", recorder, greetOnStart = true,
    )

    @Test fun setupThenGreetingTurnWithItsTranscript() {
        val recorder = Recorder()
        val live = session(KEY, recorder)
        live.start()
        // The greeting's transcript names the question, and its audio plays.
        TestSupport.idleUntil { recorder.events.any { it.startsWith("model ") && "How many pillars?" in it } && "state SPEAKING" in recorder.events }
        live.close()
        // The ready event names the model of the first entry in LiveProtocol.attempts(), so the
        // first attempt succeeded with the good key.
        assertEquals("ready ${LiveProtocol.attempts().first().model}", recorder.events.first { it.startsWith("ready") })
    }

    @Test fun serverCloseForABadKeyFailsAsKey() {
        val recorder = Recorder()
        session(BAD_KEY, recorder).start()
        TestSupport.idleUntil { recorder.events.any { it.startsWith("failed") } }
        // Filtering to failed and ready events shows exactly one KEY failure and no ready, so
        // setup never completed with the refused key.
        assertEquals(listOf("failed KEY"), recorder.events.filter { it.startsWith("failed") || it.startsWith("ready") })
    }
}
