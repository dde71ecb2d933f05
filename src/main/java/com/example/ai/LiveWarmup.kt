package com.example.ai

import android.os.Handler
import android.os.Looper
import com.example.data.storage.UserPreferences

/**
 * Keeps ONE pre-opened Live session ready at a time for the question
 * shown on the tutor screen, so the connect latency is hidden behind the
 * question reading time instead of showing up as a gap when the mic opens.
 *
 * One entry only: every mismatch closes and rebuilds. Held sessions that
 * outlive their use are dropped after [HOLD_MS].
 */
object LiveWarmup {

    private class Entry(
        val client: LiveClient,
        val key: String,
        val language: String,
        val question: String,
        val voice: String
    )

    /**
     * A warm session that nobody claims within 40 s is closed by the expiry timer.
     */
    private const val HOLD_MS = 40_000L
    private var entry: Entry? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The timer runs on the main thread; drop is synchronized, so it cannot interleave with warm
     * or claim.
     */
    private val expire = Runnable { drop() }

    /** Begin warming for this question (idempotent; a match only re-arms the expiry). */
    @Synchronized
    fun warm(key: String, language: String, question: String, correct: String, voice: String) {
        val cur = entry
        // The correct answer is not part of the match, so a change in it alone reuses the open
        // session.
        if (cur != null && cur.key == key && cur.language == language &&
            cur.question == question && cur.voice == voice
        ) {
            rearm()
            return
        }
        // Close the old socket before opening a new one, so at most one session is ever held.
        drop()
        val client = LiveClient(key, language, question, correct, voice)
        entry = Entry(client, key, language, question, voice)
        client.start()
        rearm()
    }

    /**
     * Only pre-open a socket when a session could actually be opened: signed
     * in and a key available (the user's own key, or the built-in one while
     * the free daily voice quota lasts). Warming charges nothing.
     */
    suspend fun warmIfAllowed(
        prefs: UserPreferences,
        language: String,
        question: String,
        correct: String
    ) {
        if (!VoiceKeys.googleSignedIn) return
        val key = prefs.userGeminiKey().takeIf { it.isNotBlank() }
        if (key != null) {
            warm(key, language, question, correct, VoiceConfig.voice); return
        }
        val shared = VoiceKeys.builtIn() ?: return // nothing to open a socket with
        // Warming a session the free quota would not allow is pure waste.
        if (prefs.voiceFreeUsed() < VoiceKeys.FREE_CHAT_LIMIT) {
            warm(shared, language, question, correct, VoiceConfig.voice)
        }
    }

    /**
     * Hand over the warm session if it matches — clearing the slot (and the
     * expiry timer) so nothing else can find or drop it afterwards.
     */
    @Synchronized
    fun claim(key: String, language: String, question: String, voice: String): LiveClient? {
        val e = entry ?: return null
        if (e.key != key || e.language != language || e.question != question || e.voice != voice) return null
        // Clearing the slot first means a later drop or expiry cannot close a client that has
        // already been handed over.
        entry = null
        handler.removeCallbacks(expire)
        return e.client
    }

    @Synchronized
    fun drop() {
        entry?.client?.close()
        entry = null
        handler.removeCallbacks(expire)
    }

    /**
     * This takes no lock of its own and is called only from warm, which already holds it.
     */
    private fun rearm() {
        handler.removeCallbacks(expire)
        handler.postDelayed(expire, HOLD_MS)
    }
}
