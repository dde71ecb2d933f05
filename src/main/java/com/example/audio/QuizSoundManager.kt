/*
 * Plays short ToneGenerator tones and one-shot vibrations for UI events, each behind its own
 * switch, and owns one looping AudioTrack of generated music. Each music setter stores its flag
 * and then calls updateMusic, which works out the track's state from all the flags at once, so the
 * setters may come in any order and may be repeated. The track is built lazily, and release frees
 * it together with the tone generator.
 */
package com.example.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * The app's sound effects (tones), haptics (the Vibrator) and background music (a generated loop).
 * Music plays only while enabled, in the foreground and not suspended, and lower while ducked.
 */
class QuizSoundManager(context: Context) {
    /**
     * The ToneGenerator constructor can throw a RuntimeException. When it does, tones stays null
     * and every tone is skipped while haptics keep working. 60 sits on ToneGenerator's 0 to 100
     * volume scale.
     */
    private val tones = try { ToneGenerator(AudioManager.STREAM_MUSIC, 60) } catch (e: RuntimeException) { null }
    private val vibrator = context.getSystemService(Vibrator::class.java)

    /** Sound effects on or off. */
    @Volatile var soundEnabled = true
    private var hapticsEnabled = true
    private var musicEnabled = true
    private var ducked = false
    private var foreground = false
    private var quizScreenActive = false
    private var musicSuspended = false

    /** The music loop, made on first play. */
    internal var musicTrack: AudioTrack? = null
        private set

    /**
     * The effect and haptics switches never touch the music; only the five setters after them call
     * updateMusic.
     */
    fun setSfxEnabled(enabled: Boolean) { soundEnabled = enabled }
    fun setHapticsEnabled(enabled: Boolean) { hapticsEnabled = enabled }
    fun setMusicEnabled(enabled: Boolean) { musicEnabled = enabled; updateMusic() }
    fun setDucked(ducked: Boolean) { this.ducked = ducked; updateMusic() }
    fun setAppInForeground(foreground: Boolean) { this.foreground = foreground; updateMusic() }
    fun setQuizScreenActive(active: Boolean) { quizScreenActive = active; updateMusic() }
    fun setMusicSuspended(suspended: Boolean) { musicSuspended = suspended; updateMusic() }

    fun playCue(cue: SfxCue) {
        when (cue) {
            SfxCue.START -> tone(ToneGenerator.TONE_PROP_ACK, 150)
            SfxCue.POP -> tone(ToneGenerator.TONE_PROP_BEEP, 40)
            SfxCue.BACK -> tone(ToneGenerator.TONE_PROP_NACK, 60)
            SfxCue.SWIPE -> tone(ToneGenerator.TONE_CDMA_PIP, 30)
            SfxCue.TAB -> tone(ToneGenerator.TONE_PROP_BEEP2, 40)
            SfxCue.HEART_BREAK -> { tone(ToneGenerator.TONE_SUP_ERROR, 250); buzz(120) }
            SfxCue.TOGGLE_ON -> tone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 60)
            SfxCue.TOGGLE_OFF -> tone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 60)
        }
    }

    fun playCorrect() { tone(ToneGenerator.TONE_CDMA_CONFIRM, 200); buzz(20) }
    fun playIncorrect() { tone(ToneGenerator.TONE_PROP_NACK, 200); buzz(80) }
    fun playComplete() { tone(ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE, 400); buzz(40) }

    /**
     * Setting musicTrack to null makes a later music update build a fresh loop rather than reuse
     * the released track.
     */
    fun release() {
        tones?.release()
        musicTrack?.release()
        musicTrack = null
    }

    private fun tone(type: Int, ms: Int) {
        if (soundEnabled) tones?.startTone(type, ms)
    }

    private fun buzz(ms: Long) {
        if (hapticsEnabled) vibrator?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * The lock serialises checking and creating musicTrack, so two callers cannot both find it
     * null and build two loops.
     */
    @Synchronized
    private fun updateMusic() {
        // ducked and quizScreenActive only choose the volume; they never stop the music.
        if (!(musicEnabled && foreground && !musicSuspended)) {
            musicTrack?.takeIf { it.playState == AudioTrack.PLAYSTATE_PLAYING }?.pause()
            return
        }
        val track = musicTrack ?: loop().also { musicTrack = it }
        // Quieter under a quiz than on the menus, and lower still under speech.
        val volume = if (ducked) 0.03f else if (quizScreenActive) 0.08f else 0.15f
        // The volume is applied on every update, so a change to ducked or quizScreenActive also
        // reaches a track that is already playing.
        track.setVolume(volume)
        if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
    }

    /** A soft four-note loop, generated: C, E, G, E, each for half a second. */
    private fun loop(): AudioTrack {
        val rate = 22_050
        val notes = doubleArrayOf(261.63, 329.63, 392.0, 329.63)
        // At rate 22,050, rate / 2 is 11,025 samples, or half a second per note. Four notes give
        // 44,100 samples in two seconds, which is 88,200 bytes at 16 bits per sample.
        val samples = notes.size * rate / 2
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) {
            val t = i % (rate / 2)
            // The fade climbs linearly over each note's first 1,000 samples and falls over its
            // last 1,000, about 45 ms each, and is 1.0 in between. Each note therefore starts and
            // ends at zero amplitude, with no jump where notes meet.
            val fade = minOf(t, rate / 2 - t).coerceAtMost(1000) / 1000.0
            pcm.putShort((3000 * fade * sin(2 * PI * notes[i / (rate / 2)] * i / rate)).toInt().toShort())
        }
        return AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(samples * 2)
            .build()
            .apply {
                // Static mode needs the whole buffer written before play. The loop points span all
                // 44,100 mono frames, and -1 repeats the loop until the track is paused or
                // released.
                write(pcm.array(), 0, samples * 2)
                setLoopPoints(0, samples, -1)
            }
    }
}
