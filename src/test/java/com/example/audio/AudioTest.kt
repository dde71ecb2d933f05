/*
 * Checks verse playback in AyahAudioPlayer, sound cues and music in QuizSoundManager, and voice
 * previews in VoicePreviewPlayer, all under Robolectric. Each file given to ShadowMediaPlayer
 * reports a 300 ms duration with no preparation delay, so playback finishes as idleUntil advances
 * the main looper. Recitations come from the rule's server through the ayah.audio.base.url
 * property. They are cached under cacheDir/ayah, and the first test relies on that cache.
 */
package com.example.audio

import android.content.Context
import android.media.AudioTrack
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.ai.GeminiStandInRule
import com.example.ai.VoiceKeys
import com.example.data.model.QuestionSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @get:Rule val standIn = GeminiStandInRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before fun playableFiles() {
        VoiceKeys.userKey = GeminiStandInRule.KEY
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    /**
     * Verse 99 of surah 1 serves as a verse with no recitation; the translations are the same for
     * every call.
     */
    private fun source(ayah: Int) = QuestionSource(type = "quran", surah = 1, ayah = ayah, translationEn = "In the name of Allah.", translationUr = "اللہ کے نام سے۔")

    /** Plays [source] to its end; the states it went through, without repeats. */
    private fun playThrough(player: AyahAudioPlayer, source: QuestionSource, language: String): List<AyahPlaybackState> {
        // seen starts with the current state and gets each change appended. Needing more than two
        // entries and IDLE again means playback left IDLE and came back, rather than never
        // starting.
        val seen = mutableListOf(player.state.value)
        player.play(source, language)
        TestSupport.idleUntil {
            player.state.value.let { if (it != seen.last()) seen += it }
            seen.size > 2 && player.state.value == AyahPlaybackState.IDLE
        }
        return seen
    }

    /**
     * For Urdu the player loads and recites the verse, then loads and speaks the translation. The
     * callback gets true when playback starts and false when it ends.
     */
    @Test fun recitationThenTranslationFromTheStandInThenFromTheCache() {
        val active = mutableListOf<Boolean>()
        val player = AyahAudioPlayer(app) { active += it }
        val states = playThrough(player, source(1), "ur")
        assertEquals(listOf(AyahPlaybackState.IDLE, AyahPlaybackState.LOADING, AyahPlaybackState.RECITING,
            AyahPlaybackState.LOADING, AyahPlaybackState.TRANSLATION, AyahPlaybackState.IDLE), states)
        assertEquals(listOf(true, false), active)
        assertTrue(File(app.cacheDir, "ayah/ar_1-1.mp3").length() > 0)

        // With the server stopped, the second play can only recite from the file cached by the
        // first.
        standIn.server.stop()
        assertTrue(AyahPlaybackState.RECITING in playThrough(player, source(1), "ur"))
    }

    /**
     * Without a recitation the player skips RECITING and still speaks the translation, and caches
     * no file for the verse.
     */
    @Test fun aVerseThatDoesNotExistIsSpokenWithoutRecitation() {
        val player = AyahAudioPlayer(app)
        val states = playThrough(player, source(99), "en")
        assertFalse(AyahPlaybackState.RECITING in states)
        assertTrue(AyahPlaybackState.TRANSLATION in states)
        assertFalse(File(app.cacheDir, "ayah/ar_1-99.mp3").exists())
    }

    /**
     * With soundEnabled false, neither playCue nor playCorrect reaches ToneGenerator. After
     * setSfxEnabled(true), one cue gives exactly one tone.
     */
    @Test fun cuesPlayOnlyWhileSoundIsOn() {
        val sounds = QuizSoundManager(app)
        sounds.soundEnabled = false
        sounds.playCue(SfxCue.POP)
        sounds.playCorrect()
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)
        sounds.setSfxEnabled(true)
        sounds.playCue(SfxCue.POP)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }

    /**
     * Music plays only while it is enabled, the app is in the foreground and music is not
     * suspended; each step flips one of these. release frees the track at the end.
     */
    @Test fun musicFollowsEnabledForegroundAndSuspended() {
        val sounds = QuizSoundManager(app)
        fun playing() = sounds.musicTrack?.playState == AudioTrack.PLAYSTATE_PLAYING
        sounds.setMusicEnabled(true)
        assertFalse(playing())
        sounds.setAppInForeground(true)
        assertTrue(playing())
        sounds.setMusicSuspended(true)
        assertFalse(playing())
        sounds.setMusicSuspended(false)
        sounds.setMusicEnabled(false)
        assertFalse(playing())
        sounds.release()
    }

    /**
     * playing holds the name of the previewed voice until its audio ends, then null. stop clears
     * it at once, and each preview sends true and then false to the callback.
     */
    @Test fun voicePreviewTellsWhichVoiceIsPlaying() {
        val active = mutableListOf<Boolean>()
        val preview = VoicePreviewPlayer(app) { active += it }
        preview.play("Charon", "en")
        assertEquals("Charon", preview.playing.value)
        TestSupport.idleUntil { preview.playing.value == null }
        preview.play("Fenrir", "en")
        preview.stop()
        assertNull(preview.playing.value)
        assertEquals(listOf(true, false, true, false), active)
    }
}
