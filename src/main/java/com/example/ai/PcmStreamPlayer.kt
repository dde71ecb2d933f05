package com.example.ai

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import kotlinx.coroutines.delay

/**
 * Gap-free incremental PCM playback for the Live session: the model
 * streams s16le mono in arbitrary chunks; one streaming AudioTrack
 * writes them to the hardware buffer as they arrive (blocking only when the
 * buffer is full, which pipelines the receive loop).
 *
 * [awaitDrain] suspends until everything written has actually left the
 * speaker, so a turn can be declared finished only after its audio is
 * audibly done.
 */
class PcmStreamPlayer(sampleRate: Int) {

    private val track: AudioTrack
    private var framesWritten = 0L
    private var started = false
    /**
     * Volatile because stop may be called from another thread while write or awaitDrain is
     * looping.
     */
    @Volatile private var stopped = false

    init {
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            // ~0.5s of buffer: enough to absorb network jitter, little enough
            // that a barge-in flush (track.flush in stop-path) feels instant.
            .setBufferSizeInBytes(maxOf(minBuf, sampleRate))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    /** Write one decoded chunk; starts playback on first write. */
    fun write(pcm: ByteArray) {
        if (stopped || pcm.isEmpty()) return
        try {
            if (!started) {
                track.play()
                started = true
            }
            var offset = 0
            while (offset < pcm.size && !stopped) {
                // Blocking write: pipelines with the network instead of
                // dropping chunks.
                val n = track.write(pcm, offset, pcm.size - offset)
                if (n < 0) break
                offset += n
            }
            // Two bytes per frame. Example: a 4800-byte chunk is 2400 frames, or 0.1 s at 24 kHz.
            // Only what the track took counts, so a failed write leaves nothing to wait for.
            framesWritten += offset / 2 // 16-bit mono
        } catch (e: Exception) {
            Log.w("PcmStreamPlayer", "write failed: ${e.message}")
        }
    }

    /** Suspend until everything written has played out of the speaker. */
    suspend fun awaitDrain() {
        // A track that never played has nothing to drain, and its head position would never
        // advance.
        if (!started) return
        while (!stopped) {
            try {
                // Both sides count frames. Any exception, such as after release, ends the wait
                // instead of spinning.
                if (track.playbackHeadPosition.toLong() >= framesWritten) break
                delay(25)
            } catch (e: Exception) {
                break
            }
        }
    }

    /** Stop immediately (barge-in) — discards any queued audio. */
    fun stop() {
        // The track is released here, so a stopped player is single-use. Repeated stops do
        // nothing.
        if (stopped) return
        stopped = true
        try {
            track.pause()
            track.flush()
            track.release()
        } catch (_: Exception) {}
    }
}
