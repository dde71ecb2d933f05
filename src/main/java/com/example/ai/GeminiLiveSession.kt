package com.example.ai

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.LinkedBlockingQueue

/**
 * One live conversation: microphone -> [LiveClient] -> speaker.
 *
 * Turn handling is BARGE-IN. The student can interrupt the tutor by speaking. How that works
 * depends on where the sound goes:
 *
 * Headset (wired / Bluetooth / USB):
 *   No echo is possible, so the local VAD decides. The instant it decides the student is
 *   speaking, playback is cut and the student's audio is streamed to the server.
 *
 * Phone speaker:
 *   The mic would otherwise pick the tutor back up and interrupt itself, so it is GATED OFF
 *   while the tutor speaks - unless the device has hardware echo cancellation, which subtracts
 *   the tutor's own voice and lets the local VAD through.
 *
 * While the tutor speaks, the most recent mic frames are buffered. When the VAD fires those
 * last ~320ms are sent first, so the beginning of a sentence is not clipped off by the
 * detector's own latency.
 */
class GeminiLiveSession(
    private val context: Context,
    private val client: LiveClient,
    private val language: String,
    private val listener: Listener,
    private val greetOnStart: Boolean,
) {
    enum class State { CONNECTING, LISTENING, HEARING, THINKING, SPEAKING }

    interface Listener {
        fun onReady(model: String)
        fun onState(state: State)
        fun onUserText(text: String)
        fun onModelText(text: String)
        fun onFailed(kind: LiveFailure, reason: String)
        fun onLevel(level: Float)
    }

    private val main = Handler(Looper.getMainLooper())

    private var track: AudioTrack? = null
    private var record: AudioRecord? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null

    private var micThread: Thread? = null
    private var playThread: Thread? = null

    @Volatile private var closed = false
    @Volatile var paused = false
    @Volatile var muted = false
        set(value) {
            field = value
            // Muting also tells the server that the audio stream has ended.
            if (value) client.sendAudioEnd()
        }

    /** While set, mic frames are dropped instead of sent. */
    @Volatile var holdMic = false

    @Volatile private var speaking = false
    @Volatile private var playbackRms = 0f
    @Volatile private var state = State.CONNECTING
    private var readyReported = false
    @Volatile private var suppressReply = false

    private val thinkingTimeout = Runnable {
        if (!speaking && state == State.THINKING) setState(State.LISTENING)
    }

    private val vad = LocalVad()
    private val preRoll = ArrayDeque<ByteArray>()
    private var lastLevelPost = 0L

    private var headset = false
    private var aecAvailable = false

    // Audio queued for the playback thread.
    private val outQueue = LinkedBlockingQueue<Any>()
    private val endOfTurn = Any()
    @Volatile private var framesWritten = 0L

    private val modelText = StringBuilder()
    private var textStartedForTurn = false
    // What the student said this turn, checked for a stop intent.
    private var turnUserText = StringBuilder()

    fun start() {
        headset = detectHeadset()
        startPlayback()
        client.attach(object : LiveClient.Listener {
            override fun onReady(model: String) = ready(model)
            override fun onEvent(event: LiveEvent) = handle(event)
            override fun onFailed(kind: LiveFailure, reason: String) {
                // Closing first makes later failures and events return early, so the failure is
                // reported only once.
                if (closed) return
                close()
                main.post { listener.onFailed(kind, reason) }
            }
        })
        client.start()
    }

    private fun ready(model: String) {
        if (closed) return
        startMic()
        // Only the first ready report posts onReady and sends the greeting. startMic guards itself
        // against a second start.
        if (!readyReported) {
            readyReported = true
            main.post { listener.onReady(model) }
            if (greetOnStart) {
                client.sendText(greetingPrompt())
                setState(State.THINKING)
            } else {
                setState(State.LISTENING)
            }
        }
    }

    private fun handle(event: LiveEvent) {
        if (closed) return
        when (event) {
            is LiveEvent.Audio -> {
                // Audio that is paused or suppressed is dropped, not queued, so it never plays
                // later.
                if (paused || suppressReply) return
                // The first audio chunk of a reply marks the tutor as speaking and cancels the
                // thinking fallback.
                if (!speaking) {
                    speaking = true
                    // A fresh reply: cut off the previous one's text so the bubble shows only
                    // what the tutor is saying NOW, not an ever-growing transcript.
                    modelText.setLength(0)
                    textStartedForTurn = false
                    main.removeCallbacks(thinkingTimeout)
                    setState(State.SPEAKING)
                }
                playbackRms = LocalVad.rms(event.pcm, event.pcm.size)
                outQueue.put(event.pcm)
            }
            is LiveEvent.UserText -> {
                // Transcript pieces build up until TurnComplete, so the stop check sees everything
                // said so far this turn.
                turnUserText.append(event.text)
                val said = turnUserText.toString()
                main.post { listener.onUserText(said) }
                // The student asked to stop: drop the rest of this reply and cut any audio
                // already in flight.
                if (isStopIntent(said)) {
                    // Stays set until TurnComplete or a barge-in clears it, so the rest of this
                    // reply's audio and text is dropped.
                    suppressReply = true
                    flushPlayback()
                    setState(State.LISTENING)
                }
            }
            is LiveEvent.ModelText -> {
                // Nothing more from a turn the student stopped.
                if (suppressReply) return
                if (!textStartedForTurn) {
                    modelText.setLength(0); textStartedForTurn = true
                }
                modelText.append(event.text)
                val snapshot = modelText.toString()
                main.post { listener.onModelText(snapshot) }
            }
            LiveEvent.Interrupted -> {
                flushPlayback()
                // THINKING arms the fallback timeout, so a reply that never arrives still returns
                // to LISTENING.
                setState(if (vad.speaking) State.HEARING else State.THINKING)
            }
            LiveEvent.TurnComplete -> {
                // A new turn: the text so far was spoken and is no longer the live reply.
                textStartedForTurn = false; turnUserText = StringBuilder(); suppressReply = false
                // While audio is still queued, LISTENING is set by the playback thread once the
                // end marker is reached and played out, not here.
                if (speaking) outQueue.put(endOfTurn)
                else setState(State.LISTENING)
            }
            else -> {}
        }
    }

    private fun greetingPrompt(): String = when (language) {
        "ur" -> "طالب علم نے ابھی گفتگو شروع کی ہے۔ اسے مختصر سلام کریں اور پوچھیں کہ وہ اس سوال کے بارے میں کیا جاننا چاہتا ہے۔"
        "hi" -> "विद्यार्थी ने अभी बातचीत शुरू की है। उसे छोटा सा सलाम करें और पूछें कि वह इस सवाल के बारे में क्या जानना चाहता है।"
        else -> "The student just opened the conversation. Greet them briefly with salaam and ask what they would like to know about this question."
    }

    private fun setState(s: State) {
        // Repeating the current state does nothing, which also keeps the thinking timeout from
        // being pushed back.
        if (state == s) return
        state = s
        main.post { listener.onState(s) }
        // If no reply arrives shortly, fall back to listening.
        if (s == State.THINKING) {
            main.removeCallbacks(thinkingTimeout)
            // After 3.5 s in THINKING with no reply audio, the state falls back to LISTENING.
            main.postDelayed(thinkingTimeout, 3500)
        }
    }

    // --- external controls ---

    fun interrupt() {
        flushPlayback()
        suppressReply = true
        // The suppress flag is set even after close, but the state is only changed while open.
        if (!closed) setState(State.LISTENING)
    }

    fun applyPaused(value: Boolean) {
        paused = value
        if (value) {
            flushPlayback()
            client.sendAudioEnd()
        }
        setState(State.LISTENING)
    }

    fun close() {
        if (closed) return
        closed = true
        main.removeCallbacks(thinkingTimeout)
        client.close()
        stopMic()
        // Clearing the queue and then adding the end marker wakes a playback thread blocked in
        // take().
        outQueue.clear()
        outQueue.put(endOfTurn)
        playThread?.interrupt()
        try {
            // Pausing and flushing before release discards buffered audio instead of letting it
            // play out.
            track?.pause(); track?.flush(); track?.release()
        } catch (_: Exception) {}
        track = null
    }

    // --- mic -> server ---

    @SuppressLint("MissingPermission")
    private fun startMic() {
        if (micThread != null) return
        // Without permission no mic thread is started, and micThread stays null, so a later ready
        // call checks again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            main.post { listener.onFailed(LiveFailure.UNAVAILABLE, "microphone permission not granted") }
            return
        }
        val minBuf = AudioRecord.getMinBufferSize(
            LiveProtocol.INPUT_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // At least 3200 bytes, which is 100 ms of 16 kHz mono 16-bit audio, whatever the device
        // minimum.
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                LiveProtocol.INPUT_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, 3200),
            )
        } catch (e: Exception) {
            main.post { listener.onFailed(LiveFailure.UNAVAILABLE, "mic: ${e.message}") }
            return
        }
        // A recorder that failed to initialise is released here because it is never stored in
        // record.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            main.post { listener.onFailed(LiveFailure.UNAVAILABLE, "mic not initialised") }
            return
        }
        record = rec

        try {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = true }
                // Barge-in on the phone speaker depends on this, and it is true only when an echo
                // canceller was actually created.
                aecAvailable = echoCanceler != null
            }
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = true }
            }
        } catch (_: Exception) {
            // Best effort. Half duplex is the fallback.
        }

        rec.startRecording()
        micThread = Thread({
            // 1280 bytes is 640 samples, or 40 ms at 16 kHz mono 16-bit, so each VAD step and each
            // sent chunk covers 40 ms.
            val buf = ByteArray(1280)
            while (!closed) {
                val n = rec.read(buf, 0, buf.size)
                if (n > 0) onMicFrame(buf, n)
            }
        }, "live-mic").apply { isDaemon = true; start() }
    }

    private fun onMicFrame(buf: ByteArray, n: Int) {
        if (muted || paused || holdMic || !client.ready) {
            // Dropped frames also reset the VAD and lead-in, so stale audio is never sent once
            // sending resumes.
            vad.reset(); preRoll.clear(); return
        }

        // Barge-in is possible on a headset (no echo) or with hardware echo cancellation.
        val allowBargeIn = headset || aecAvailable
        // While the tutor talks, its playback level is passed along as echo reference.
        val edge = vad.process(buf, n, if (speaking) playbackRms else 0f, !headset)

        val now = System.currentTimeMillis()
        // While speech is detected, levels are posted to the main thread at most once per 60 ms.
        if (vad.speaking && now - lastLevelPost > 60) {
            lastLevelPost = now
            val lv = vad.level
            main.post { listener.onLevel(lv) }
        }

        if (speaking) {
            // Keep a rolling window of what was just heard, so an interruption does not lose the
            // first word the student spoke.
            preRoll.addLast(buf.copyOf(n))
            // Eight frames of 1280 bytes at 16 kHz 16-bit mono are 8 × 40 ms = 320 ms of lead-in;
            // older frames fall off the front.
            if (preRoll.size > 8) preRoll.removeFirst()

            if (allowBargeIn && edge == LocalVad.Edge.SPEECH_START) {
                // The student is interrupting. Cut playback now.
                flushPlayback()
                // Their own speech gets an answer.
                suppressReply = false
                setState(State.HEARING)
                // Send the buffered lead-in, then everything live.
                while (preRoll.isNotEmpty()) {
                    val f = preRoll.removeFirst()
                    client.sendAudio(f, f.size)
                }
            }
            // While the tutor speaks, mic audio reaches the server only through the barge-in path.
            // After a barge-in, speaking is false, so later frames take the normal path below.
            return
        }

        // Normal listening path. A lead-in kept while the tutor spoke is stale once the reply
        // ended without a barge-in, so it is not sent ahead of the next interruption.
        preRoll.clear()
        client.sendAudio(buf, n)
        when (edge) {
            LocalVad.Edge.SPEECH_START -> if (state == State.LISTENING || state == State.THINKING) {
                setState(State.HEARING)
            }
            LocalVad.Edge.SPEECH_END -> if (state == State.HEARING) setState(State.THINKING)
            else -> {}
        }
    }

    private fun stopMic() {
        try {
            echoCanceler?.release(); noiseSuppressor?.release()
        } catch (_: Exception) {}
        try {
            record?.stop(); record?.release()
        } catch (_: Exception) {}
        record = null
        micThread = null
    }

    // --- server -> speaker ---

    private fun detectHeadset(): Boolean {
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        it.type == AudioDeviceInfo.TYPE_USB_HEADSET)
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun startPlayback() {
        val minBuf = AudioTrack.getMinBufferSize(
            LiveProtocol.OUTPUT_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer is at least 3000 bytes, about 62 ms of 24 kHz mono 16-bit audio.
        val builder = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(LiveProtocol.OUTPUT_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minBuf, 3000))
            .setTransferMode(AudioTrack.MODE_STREAM)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low-latency mode is requested only from API 26, where the builder supports it.
            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        }
        val t = builder.build()
        track = t
        t.play()

        playThread = Thread({
            while (!closed) {
                val item = try {
                    outQueue.take()
                } catch (_: InterruptedException) {
                    // Interrupting the thread while it waits on the queue ends playback for good.
                    return@Thread
                }
                if (item === endOfTurn) {
                    // Wait for the buffer to actually play out before saying the turn is done.
                    val tr = track ?: return@Thread
                    var spins = 0
                    // Polls every 20 ms for at most 400 spins, so the wait for play-out is capped
                    // at about 8 seconds. It ends early if a flush clears speaking.
                    while (!closed && speaking && tr.playbackHeadPosition.toLong() < framesWritten &&
                        spins < 400
                    ) {
                        try {
                            Thread.sleep(20)
                        } catch (_: InterruptedException) {
                            break
                        }
                        spins++
                    }
                    // If a flush or barge-in already cleared speaking, the state was set elsewhere
                    // and is left alone.
                    if (speaking) {
                        speaking = false
                        playbackRms = 0f
                        if (!closed) setState(State.LISTENING)
                    }
                    continue
                }
                val pcm = item as ByteArray
                val tr = track ?: return@Thread
                var off = 0
                // A flush clears speaking, so the rest of a chunk that is mid-write is dropped.
                while (off < pcm.size && !closed && speaking) {
                    val w = try {
                        tr.write(pcm, off, pcm.size - off)
                    } catch (_: Exception) {
                        -1
                    }
                    if (w < 0) break
                    off += w
                }
                // Counted in frames: one mono 16-bit frame is 2 bytes, so a 4800-byte chunk adds
                // 2400. Only what was written counts, and nothing of a chunk that a flush cut off,
                // since the flush started the count over.
                if (speaking) framesWritten += (off / 2).toLong()
            }
        }, "live-play").apply { isDaemon = true; start() }
    }

    /** Drop everything queued and stop the audio that is playing right now (for interruption). */
    private fun flushPlayback() {
        speaking = false
        playbackRms = 0f
        outQueue.clear()
        try {
            track?.pause(); track?.flush(); track?.play()
        } catch (_: Exception) {}
        // The written count starts over together with the flushed track.
        framesWritten = 0
    }

    companion object {
        /**
         * Does this utterance ask to STOP rather than ask a question?
         *
         * A stop is a short utterance (at most four words) holding a stop word in English,
         * Hindi or Urdu.
         */
        private val STOP_WORDS = Regex(
            "(?i)(^|\\s)(stop|enough|quiet|ruko|rukiye|rukiyega|bas|basta|thehro|theher|ठहरो|रुको|रुकिए|रुकें|बस|चुप|رکو|رکیے|بس|چپ)(\\s|[.!?।۔]|$)",
        )

        fun isStopIntent(text: String): Boolean {
            val clean = text.trim()
            // More than four words is never a stop. "please stop" matches, but "why did you stop
            // the example" has six words and does not.
            if (clean.isEmpty() || clean.split(Regex("\\s+")).size > 4) return false
            return STOP_WORDS.containsMatchIn(clean)
        }
    }
}
