package com.example.ai

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Lightweight local VAD for BARGE-IN (interrupting the tutor while she
 * speaks): it reacts to the mic frames directly, without waiting for a
 * server-side silence window.
 *
 * Pure Kotlin function of the mic PCM frames; this class makes no Android
 * calls of its own.
 *
 * Adaptive threshold: the noise floor is an exponential moving average of
 * frames that were NOT speech, and speech must exceed
 * max(absFloor, noiseFloor * margin) to count. Quiet room → low floor,
 * a fan or street → high floor. Hangover prevents mid-sentence chattering;
 * the min-duration gate rejects short bursts.
 */
class LocalVad(
    private val frameMs: Int = 40,          // frame duration of the PCM fed in
    private val minSpeechMs: Int = 120,     // onset must persist this long
    private val hangoverMs: Int = 400,      // silence below threshold → turn end
    private val minAbsRms: Float = 450f,    // absolute floor (16-bit PCM RMS)
    private val noiseMargin: Float = 3.2f,  // speech = this x adaptive floor
) {
    enum class Edge { NONE, SPEECH_START, SPEECH_END }

    var speaking: Boolean = false
        private set
    var level: Float = 0f   // 0..1, for a speaking-wave UI (poor-man amplitude)
        private set

    private var speechRun = 0      // ms of consecutive loud audio
    private var silenceRun = 0     // ms of consecutive quiet audio
    var noiseFloor = 120f          // adaptive ambient RMS
        private set

    /**
     * Feed one PCM frame. [playbackRms] is the RMS of what the device is
     * currently playing; its bleed into the mic is added to the threshold so
     * the tutor's own voice through the phone speaker is not mistaken for the
     * student. [loudspeaker] widens the margin further.
     * Returns an edge when a turn starts/ends, else NONE.
     */
    fun process(
        pcm: ByteArray, length: Int,
        playbackRms: Float = 0f, loudspeaker: Boolean = false,
    ): Edge {
        val rms = rms(pcm, length)
        level = (rms / 6000f).coerceIn(0f, 1f)

        // Echo guard: headphones bleed little, the loudspeaker bleeds a lot.
        val echoBleed = if (playbackRms > 0f) playbackRms * (if (loudspeaker) 0.9f else 0.25f) else 0f
        // Example: a floor of 120 gives 120 × 3.2 = 384, so the 450 absolute floor wins. A
        // playback RMS of 2000 on the loudspeaker raises the threshold to 1800.
        val threshold = max(minAbsRms, max(noiseFloor * noiseMargin, echoBleed))
        val loud = rms > threshold

        // Adapt the noise floor only from frames we believe are ambient.
        if (!loud && !speaking) {
            // Each ambient frame gets 5% weight. Example: a floor of 120 and a frame RMS of 200
            // give 124.
            noiseFloor = noiseFloor * 0.95f + rms * 0.05f
        }

        return if (loud) {
            speechRun += frameMs; silenceRun = 0
            // With 40 ms frames, SPEECH_START fires on the third loud frame in a row. One quiet
            // frame restarts the count.
            if (!speaking && speechRun >= minSpeechMs) {
                speaking = true
                Edge.SPEECH_START
            } else Edge.NONE
        } else {
            silenceRun += frameMs; speechRun = 0
            // With the defaults, ten quiet frames in a row (400 ms) end the turn.
            if (speaking && silenceRun >= hangoverMs) {
                speaking = false
                Edge.SPEECH_END
            } else Edge.NONE
        }
    }

    /**
     * The noise floor is kept, so the learned ambient level carries over into the next turn.
     */
    fun reset() { speaking = false; speechRun = 0; silenceRun = 0; level = 0f }

    companion object {
        /** RMS of 16-bit little-endian PCM. */
        fun rms(pcm: ByteArray, length: Int): Float {
            var sum = 0.0
            var n = 0
            var i = 0
            while (i + 1 < length) {
                // The low byte is read unsigned and the high byte carries the sign. toShort keeps
                // 16 bits, so 0xFF,0xFF gives -1.
                val s = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
                val v = s.toShort().toInt()
                sum += v.toDouble() * v
                n++
                i += 2
            }
            // Fewer than two bytes gives 0 instead of dividing by zero. A trailing odd byte is
            // ignored.
            return if (n == 0) 0f else sqrt(sum / n).toFloat()
        }
    }
}
