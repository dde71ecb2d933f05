package com.example.ai

import com.example.stubs.GeminiStandIn
import org.junit.rules.ExternalResource

/** Starts the Gemini stand-in for a test, points the app at it, and clears the voice keys after. */
class GeminiStandInRule : ExternalResource() {
    lateinit var server: GeminiStandIn

    override fun before() {
        server = GeminiStandIn(setOf(KEY)).start()
        System.setProperty("gemini.base.url", server.baseUrl)
        System.setProperty("ayah.audio.base.url", "${server.baseUrl}/data")
    }

    override fun after() {
        server.stop()
        System.clearProperty("gemini.base.url")
        System.clearProperty("ayah.audio.base.url")
        VoiceKeys.userKey = null
        VoiceKeys.sharedKey = null
        VoiceKeys.googleSignedIn = false
    }

    companion object {
        const val KEY = "AIzaStandInKey0123456789"
        const val BAD_KEY = "AIzaUnknownKey0123456789"
    }
}
