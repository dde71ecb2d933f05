/*
 * Speaks answers and greetings with Gemini speech generation, and falls back to the on-device
 * TextToSpeech engine with a male voice when no key is set or a request gives no audio. Each
 * public speaking call starts a session: it stops all audio, cancels the HTTP calls held in
 * activeCalls and bumps generation. Every later step compares its captured generation with the
 * current one and goes quiet once a newer session exists. consultAndSpeak streams answer text over
 * SSE, cuts it into sentences and hands them through a channel to a loop that fetches 16-bit PCM
 * for each sentence and plays it through PcmStreamPlayer. Greetings and other fixed sentences can
 * be cached as raw PCM files, so a replay skips the network.
 */
package com.example.ai

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance owns at most one lazily created TextToSpeech engine, which release() shuts down.
 */
class GeminiRealisticVoiceService(private val context: Context) {

    /**
     * Set by playPcm for the length of one playback and read by stopAudio, possibly on another
     * thread, hence volatile; null while nothing plays.
     */
    @Volatile
    private var player: PcmStreamPlayer? = null

    /**
     * JSON content type used for every POST body built here.
     */
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    // Active Gemini HTTP calls (text stream + TTS); stopAudio() cancels them.
    private val activeCalls: MutableSet<Call> = CopyOnWriteArraySet()

    // System TTS fallback engine used when Gemini TTS is unavailable.
    private var systemTts: TextToSpeech? = null
    // Ends the wait of the utterance now speaking. A stopped or replaced utterance never reports
    // done, so stopAudio ends its wait.
    @Volatile private var systemTtsDone: (() -> Unit)? = null
    /**
     * Guards ensureSystemTts so the engine is constructed at most once per instance; it stays true
     * after a failed construction and after release(), so the engine is never rebuilt.
     */
    private var ttsCreated = false
    /**
     * Completed once, with true when the engine's init callback reports SUCCESS and with false
     * when construction throws; startSystemTts waits on it.
     */
    private val ttsReady = CompletableDeferred<Boolean>()

    // Monotonic counter of audio "sessions". Every new request bumps it; an
    // older request/playback that sees a newer generation must stop instantly.
    @Volatile
    internal var generation = 0

    // Optional API key override. When set it is used as-is instead of the
    // user key or the built-in key from VoiceKeys. Null = no override.
    @Volatile
    var keyOverride: String? = null

    /**
     * Holds the log tag shared by every Log call here.
     */
    private companion object {
        const val TAG = "GeminiVoiceService"
    }

    /**
     * Creates the engine on first use and returns it, or returns null if construction threw or
     * release() cleared it. Init is asynchronous, so a non-null result may not be ready yet, which
     * is why startSystemTts also awaits ttsReady.
     */
    private fun ensureSystemTts(): TextToSpeech? {
        if (!ttsCreated) {
            ttsCreated = true
            try {
                systemTts = TextToSpeech(context) { status ->
                    ttsReady.complete(status == TextToSpeech.SUCCESS)
                }
            } catch (e: Exception) {
                Log.w(TAG, "System TTS unavailable: ${e.message}")
                ttsReady.complete(false)
            }
        }
        return systemTts
    }

    /** Picks an installed male voice for the locale's language, preferring the locale's country. */
    private fun pickMaleVoice(tts: TextToSpeech, locale: Locale): Voice? {
        // Any exception from the engine's voice query yields null, which makes startSystemTts
        // report that nothing started.
        return try {
            val all = tts.voices ?: emptySet()
            // A voice whose features include "notInstalled" needs its data downloaded first, so it
            // is dropped here.
            val inLang = all.filter {
                it.locale.language == locale.language && !(it.features ?: emptySet()).contains("notInstalled")
            }
            // Keep only voices marked male by name or features.
            val male = inLang.filter {
                // The "female" test is needed because "female" contains "male": a name like
                // "x-male-2" passes, while "x-female-2" fails.
                val name = it.name.lowercase()
                val feats = (it.features ?: emptySet()).joinToString(" ").lowercase()
                ("male" in name && "female" !in name) || ("male" in feats && "female" !in feats)
            }
            // A voice whose country matches the locale sorts first, because true comes before
            // false under descending order; among those, voices that need no network come before
            // those that do. For Locale("hi", "IN"), an IN voice that needs the network beats a
            // local voice from another country.
            male.sortedWith(
                compareByDescending<Voice> { it.locale.country == locale.country }
                    .thenBy { it.isNetworkConnectionRequired }
            ).firstOrNull()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Precedence is keyOverride as-is (even when blank), then a non-blank VoiceKeys.userKey, then
     * VoiceKeys.builtIn(). On a null result, callers skip Gemini.
     */
    private fun apiKeyOrNull(): String? =
        keyOverride ?: VoiceKeys.userKey?.takeIf { it.isNotBlank() }
            ?: VoiceKeys.builtIn()

    /**
     * Greeting spoken when the screen opens. Served from the cached PCM file
     * when available.
     */
    suspend fun greet(language: String, onStarted: () -> Unit, onFinished: () -> Unit) {
        // beginSession runs before the switch to IO, so earlier audio is stopped before any file
        // work starts.
        val gen = beginSession()
        val text = greetingText(language)
        val cached = greetingFile(language)

        withContext(Dispatchers.IO) {
            // Instant path: cached greeting from a previous session.
            if (cached.exists() && cached.length() > 0) {
                playPcm(cached.readBytes(), gen, onStarted, onFinished)
                return@withContext
            }
            // No cache yet: cache the Gemini greeting in the background for
            // next time and speak with the on-device voice now.
            apiKeyOrNull()?.let { launchCachePrefetch(language, it) }
            speakWithSystemTts(text, language, gen, onStarted, onFinished)
        }
    }

    /**
     * Warms up the connection and caches the greeting audio so the screen
     * opens instantly next time. Does NOT play anything.
     */
    suspend fun prefetchGreeting(language: String) {
        withContext(Dispatchers.IO) {
            // Unlike greet, this never calls beginSession, so audio that is playing keeps playing.
            val key = apiKeyOrNull() ?: return@withContext
            warmUpConnection()
            // Only existence is checked here, not length.
            if (greetingFile(language).exists()) return@withContext
            try {
                val out = ByteArrayOutputStream()
                fetchTtsPcm(
                    text = greetingText(language),
                    language = language,
                    apiKey = key,
                    model = "gemini-3.8-flash-tts",
                    onChunk = { out.write(it) }
                )
                // A fetch that yields no bytes writes nothing, so hasCachedGreeting stays false
                // and greet keeps using the system voice.
                if (out.size() > 0) greetingFile(language).writeBytes(out.toByteArray())
            } catch (e: Exception) {
                Log.w(TAG, "Greeting prefetch failed: ${e.message}")
            }
        }
    }

    // Opens a connection to the API host ahead of the first real request.
    private fun warmUpConnection() {
        // Sends a HEAD to the API root and closes the response at once. Errors are ignored,
        // because the request only opens a connection that later calls on the same client can
        // reuse.
        try {
            VoiceHttp.client.newCall(
                Request.Builder().url("${VoiceConfig.API_ROOT}/").head().build()
            ).execute().close()
        } catch (_: Exception) { }
    }

    private fun launchCachePrefetch(language: String, key: String) {
        // A plain thread rather than a child coroutine, so greet's withContext block does not wait
        // for it to finish; failures are only logged.
        Thread {
            try {
                val out = ByteArrayOutputStream()
                fetchTtsPcm(
                    text = greetingText(language),
                    language = language,
                    apiKey = key,
                    model = "gemini-3.8-flash-tts",
                    onChunk = { out.write(it) }
                )
                if (out.size() > 0) greetingFile(language).writeBytes(out.toByteArray())
            } catch (e: Exception) {
                Log.w(TAG, "Greeting cache failed: ${e.message}")
            }
        }.start()
    }

    /** True if a non-empty cached greeting exists for this language. */
    fun hasCachedGreeting(language: String): Boolean {
        val f = greetingFile(language)
        return f.exists() && f.length() > 0
    }

    /**
     * The voice name is part of the file name, so changing VoiceConfig.voice switches to a
     * different file instead of replaying audio made with another voice.
     */
    private fun greetingFile(language: String): File =
        File(context.filesDir, "greeting_${language}_${VoiceConfig.voice}.pcm")

    /**
     * Streams the answer text sentence by sentence and speaks each sentence
     * as it arrives. Only the Islamic topic is answered. Without a key, or if
     * the request fails, a fixed scholarly answer is spoken with the system voice.
     */
    suspend fun consultAndSpeak(
        questionText: String,
        correctAnswer: String,
        userQuery: String,
        language: String,
        onPlaybackStarted: () -> Unit,
        onPlaybackFinished: () -> Unit
    ): LiveVoiceScholarResult = withContext(Dispatchers.IO) {
        // The captured generation; every later check compares against it.
        val gen = beginSession()
        val apiKey = apiKeyOrNull()

        // Without a key, the fixed answer is spoken with the system voice and returned, with
        // hasDirectAudio false.
        if (apiKey == null) {
            val fallback = getScholarlyFallback(correctAnswer, language)
            speakWithSystemTts(fallback.spokenAnswerText, language, gen, onPlaybackStarted, onPlaybackFinished)
            return@withContext fallback
        }

        val fullAnswer = StringBuilder()
        var startFired = false
        // Fires onPlaybackStarted at most once across all sentences, whether the first signal is
        // an audio chunk, a PCM playback or system speech.
        val notifyStart = {
            if (!startFired) { startFired = true; onPlaybackStarted() }
        }
        // Set when the normal path reports the finish, so the check after the try block cannot
        // report it a second time.
        var finishFired = false

        try {
            coroutineScope {
                // Producer → consumer handoff keeps TTS of sentence N playing
                // while the text of sentence N+1 is already generating.
                val channel = Channel<String>(Channel.UNLIMITED)
                launch(Dispatchers.IO) {
                    try {
                        streamAnswerSentences(
                            questionText, correctAnswer, userQuery, language, apiKey, gen
                        ) { sentence ->
                            if (sentence.isNotBlank()) {
                                fullAnswer.appendLine(sentence)
                                // A sentence is appended before it is sent, so fullAnswer also
                                // holds sentences that a stop later keeps from being spoken.
                                channel.trySend(sentence)
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Answer stream failed: ${e.message}")
                        // Passed on, so the handler below speaks the fixed answer.
                        throw e
                    } finally {
                        // Closing in finally ends the consumer's for loop on both success and
                        // failure; without it the loop would wait forever.
                        channel.close()
                    }
                }

                // Sentences are spoken one at a time, in arrival order. The generation check ends
                // the loop as soon as a newer session starts, and the remaining sentences go
                // unspoken.
                for (sentence in channel) {
                    if (gen != generation) break
                    val audio = try {
                        val out = ByteArrayOutputStream()
                        // The first audio bytes fire notifyStart before playback begins, while the
                        // rest of the sentence is still downloading.
                        val ok = fetchTtsPcm(sentence, language, apiKey, "gemini-3.8-flash-tts") {
                            notifyStart()
                            out.write(it)
                        }
                        // A false result, an empty buffer and a thrown error all become null,
                        // which routes the sentence to the system voice.
                        if (ok && out.size() > 0) out.toByteArray() else null
                    } catch (e: Exception) {
                        null
                    }
                    if (audio != null) {
                        // onFinished is empty here because the finish is reported once, after the
                        // whole answer.
                        playPcm(audio, gen, notifyStart, {})
                    } else {
                        // TTS failed for this sentence → speak it with the
                        // on-device voice so the answer is never text-only.
                        speakWithSystemTtsBlocking(sentence, language, gen, notifyStart)
                    }
                }
            }
            // Reached only when both the producer and the consumer ended without an error.
            if (gen == generation) { finishFired = true; onPlaybackFinished() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Voice consultation error", e)
            if (gen == generation) {
                val fallback = getScholarlyFallback(correctAnswer, language)
                speakWithSystemTts(
                    fallback.spokenAnswerText, language, gen, notifyStart, onPlaybackFinished
                )
                return@withContext fallback
            }
        }
        if (!finishFired && gen == generation) onPlaybackFinished()

        // On this path hasDirectAudio is true and citations is empty; spokenAnswerText joins the
        // emitted sentences, one per line.
        LiveVoiceScholarResult(
            spokenAnswerText = fullAnswer.toString().trim(),
            citations = emptyList(),
            hasDirectAudio = true,
            followUpQuery = ""
        )
    }

    /**
     * Streams a short, scoped answer from the streamGenerateContent endpoint,
     * emitting each sentence as soon as it is complete so TTS can start early.
     * Retries once without thinkingConfig if the first request gets HTTP 400.
     */
    private fun streamAnswerSentences(
        questionText: String,
        correctAnswer: String,
        userQuery: String,
        language: String,
        apiKey: String,
        gen: Int,
        onSentence: (String) -> Unit
    ) {
        // The persona goes into systemInstruction, while the quiz context below is the single user
        // turn.
        val persona = """
            You are an AI voice assistant playing the role of a warm, dignified Indian male Islamic scholar in a live voice conversation with a student. Reply in: ${languageName(language)}.
            If asked who or what you are, say clearly that you are an AI assistant (not a human) in the role of an Islamic scholar, and that fatwas must be asked of qualified scholars.

            RULES:
            1. Answer ONLY about Islamic history, the Quran, authentic Hadith and Islamic knowledge. If the student asks anything unrelated, politely decline in one short sentence, in the same language.
            2. Reply in at most 3 short sentences (under 60 words). Plain spoken sentences only: no lists, no markdown, no emojis.
            3. Answer exactly what was asked. Name a Quran or Sahih Hadith source briefly only when it directly supports your answer.
            4. Never repeat the quiz answer unless the student asks about it.
        """.trimIndent()

        // Inside this method, this local shadows the class's context property.
        val context = "Quiz question the student is looking at: $questionText\nCorrect answer: $correctAnswer\nStudent's spoken question: $userQuery"

        // Builds the request body. withThinking adds a thinkingConfig with budget 0, which the
        // second attempt leaves out.
        fun build(withThinking: Boolean): String {
            val root = JSONObject()
            root.put("contents", JSONArray().put(
                JSONObject().put("role", "user").put("parts", JSONArray().put(
                    JSONObject().put("text", context))
                )
            ))
            root.put("systemInstruction", JSONObject().put("parts", JSONArray().put(
                JSONObject().put("text", persona))
            ))
            // Inside build, this JSONObject shadows the gen parameter; the generation checks
            // further down use the parameter.
            val gen = JSONObject()
            gen.put("temperature", 0.4)
            gen.put("maxOutputTokens", 220)
            if (withThinking) gen.put("thinkingConfig", JSONObject().put("thinkingBudget", 0))
            root.put("generationConfig", gen)
            return root.toString()
        }

        // With alt=sse the endpoint answers in server-sent-event lines, each carrying one JSON
        // chunk after "data:".
        val url = "${VoiceConfig.API_BASE}/gemini-3.5-flash:streamGenerateContent?alt=sse&key=$apiKey"
        val buffer = StringBuilder()
        // Counts the sentences passed to onSentence; only the first-sentence hold-back reads it.
        var emitted = 0
        // A boundary is one or more end marks from the class, an optional closing quote or
        // bracket, then one whitespace character. Because trailing whitespace is required, a last
        // sentence without it goes out only on the final flush.
        val boundary = Regex("[.!?\u0964\u06d4\u061f]+[\"'\u201d\u2019)]?\\s")

        // Scans the buffer from index from. Each emitted sentence is deleted from the buffer and
        // the scan restarts at 0. For the buffer "Yes. The Prophet said so. ", the first match
        // ends at 5, but "Yes." has 4 chars and nothing has been emitted yet, so from moves to 5.
        // The next match ends at 26, and "Yes. The Prophet said so." (25 chars) goes out whole.
        fun flush(final: Boolean) {
            // Emit every complete sentence found so far.
            var from = 0
            while (true) {
                val match = boundary.find(buffer, from) ?: break
                val end = match.range.last + 1
                val sentence = buffer.substring(0, end).trim()
                // Hold back a tiny opening fragment so the first sentence is
                // not fetched on its own: it goes out with the next one.
                if (sentence.length < 12 && emitted == 0) { from = end; continue }
                buffer.delete(0, end)
                from = 0
                if (sentence.isNotBlank()) { onSentence(sentence); emitted++ }
            }
            // On the final flush, any tail without an end mark, including a held-back fragment,
            // goes out as one last sentence.
            if (final) {
                val rest = buffer.toString().trim()
                if (rest.isNotBlank()) onSentence(rest)
                buffer.setLength(0)
            }
        }

        // Makes at most two attempts: the first with thinkingConfig, and a second, without it,
        // only after an HTTP 400 on the first.
        for (attempt in 0 until 2) {
            val request = Request.Builder().url(url)
                .post(build(withThinking = attempt == 0).toRequestBody(mediaType))
                .build()
            val call = VoiceHttp.client.newCall(request)
            // Registered so stopAudio can cancel the blocking read; the finally block below
            // removes it whatever happens.
            activeCalls.add(call)
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "Text stream HTTP ${response.code}")
                        // return@use leaves only the use block, which closes this response, so the
                        // loop goes on to attempt 1.
                        if (response.code == 400 && attempt == 0) return@use // retry
                        throw IOException("HTTP ${response.code}")
                    }
                    // A missing body returns from the whole method without a final flush, so
                    // nothing is emitted.
                    val source = response.body?.source() ?: return
                    // Reading stops as soon as a newer session starts. The final flush below is
                    // skipped too, so no more sentences reach the channel.
                    while (gen == generation) {
                        val line = source.readUtf8Line() ?: break
                        // Every other line, such as the blank separators between events, is
                        // skipped.
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        if (data.isEmpty() || data == "[DONE]") continue
                        // A malformed data line throws JSONException. That ends the stream, and
                        // consultAndSpeak logs the exception, closes the channel and speaks the
                        // fixed answer.
                        val parts = JSONObject(data)
                            .optJSONArray("candidates")?.optJSONObject(0)
                            ?.optJSONObject("content")?.optJSONArray("parts") ?: continue
                        // A chunk can carry several text parts and end mid-sentence, so text
                        // builds up in buffer until flush finds a boundary.
                        for (i in 0 until parts.length()) {
                            buffer.append(parts.getJSONObject(i).optString("text", ""))
                        }
                        flush(final = false)
                    }
                    if (gen == generation) flush(final = true)
                    // A successful response returns here, so the second attempt never runs.
                    return
                }
            } finally {
                activeCalls.remove(call)
            }
        }
    }

    /**
     * TTS for one short text. Streams audio over SSE for the lowest latency;
     * if the stream gives no audio the request falls back to generateContent,
     * and if the requested model still gives none the other known TTS model is tried.
     */
    private fun fetchTtsPcm(
        text: String,
        language: String,
        apiKey: String,
        model: String,
        onChunk: (ByteArray) -> Unit
    ): Boolean {
        // fetchTtsPcmOnce returns true only once bytes have reached onChunk, so the other model
        // runs only when nothing was delivered, and no audio is sent twice.
        if (fetchTtsPcmOnce(text, language, apiKey, model, onChunk)) return true
        // Any model other than "gemini-3.8-flash-tts" falls back to that model; that model itself
        // falls back to "gemini-2.5-flash-preview-tts".
        val other = if (model == "gemini-3.8-flash-tts") "gemini-2.5-flash-preview-tts"
        else "gemini-3.8-flash-tts"
        return fetchTtsPcmOnce(text, language, apiKey, other, onChunk)
    }

    /**
     * Tries the streaming endpoint first, and the non-streaming endpoint only if the stream
     * delivered nothing; both share payload, gotAudio and carry. Network and parse errors are
     * logged and swallowed. The result reports whether any bytes reached onChunk.
     */
    private fun fetchTtsPcmOnce(
        text: String,
        language: String,
        apiKey: String,
        model: String,
        onChunk: (ByteArray) -> Unit
    ): Boolean {
        // Gemini 2.5 TTS models get a short style prefix that sets tone and language.
        val spokenText = if (model.contains("2.5")) {
            "Say calmly and warmly, in the voice of an Indian male Islamic scholar " +
                    "speaking ${languageName(language)}: $text"
        } else {
            text
        }
        val body = JSONObject()
        body.put("contents", JSONArray().put(
            JSONObject().put("parts", JSONArray().put(
                JSONObject().put("text", spokenText))
            )
        ))
        // Asks for audio output in the prebuilt voice named by VoiceConfig.voice, the same name
        // that keys the greeting cache file.
        body.put("generationConfig", JSONObject()
            .put("responseModalities", JSONArray().put("AUDIO"))
            .put("speechConfig", JSONObject().put("voiceConfig", JSONObject().put(
                "prebuiltVoiceConfig", JSONObject().put("voiceName", VoiceConfig.voice)
            ))))
        val payload = body.toString()
        // Set by handleParts whenever bytes are passed on; it decides both the early return and
        // the final result.
        var gotAudio = false

        // A 16-bit sample can be split across chunks; carry an odd trailing
        // byte into the next chunk so the player only gets whole samples.
        var carry: Byte? = null
        // Decodes each part's base64 inlineData and passes only whole 16-bit samples to onChunk;
        // parts without inlineData, such as text parts, are skipped.
        fun handleParts(parts: JSONArray, stripWavHeader: Boolean) {
            for (i in 0 until parts.length()) {
                val data = parts.getJSONObject(i).optJSONObject("inlineData")?.optString("data")
                    ?: continue
                if (data.isEmpty()) continue
                var raw = Base64.decode(data, Base64.DEFAULT)
                // A non-streaming response can hold a WAV file. When the bytes start with "RI" and
                // there are more than 44 of them, the first 44 are dropped as the canonical RIFF
                // header, so only PCM samples remain.
                if (stripWavHeader && raw.size > 44 && raw[0] == 'R'.code.toByte() && raw[1] == 'I'.code.toByte()) {
                    raw = raw.copyOfRange(44, raw.size)
                }
                // For example, a 5-byte chunk sends 4 bytes and keeps 1; a following 3-byte chunk
                // gets the kept byte in front, becomes 4 bytes and is sent whole. An odd byte left
                // at the very end is never sent.
                carry?.let { raw = byteArrayOf(it) + raw; carry = null }
                if (raw.size % 2 != 0) { carry = raw.last(); raw = raw.copyOf(raw.size - 1) }
                if (raw.isNotEmpty()) { gotAudio = true; onChunk(raw) }
            }
        }

        // Attempt 1: streaming endpoint (audio as it is generated).
        val streamUrl = "${VoiceConfig.API_BASE}/$model:streamGenerateContent?alt=sse&key=$apiKey"
        val streamCall = VoiceHttp.client.newCall(
            Request.Builder().url(streamUrl).post(payload.toRequestBody(mediaType)).build()
        )
        activeCalls.add(streamCall)
        try {
            // The body is read line by line as it arrives, so onChunk can fire before generation
            // ends. A malformed data line throws and ends the stream in the catch below.
            streamCall.execute().use { response ->
                if (response.isSuccessful) {
                    val source = response.body?.source()
                    if (source != null) while (true) {
                        val line = source.readUtf8Line() ?: break
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        if (data.isEmpty()) continue
                        val parts = partsOf(data) ?: continue
                        handleParts(parts, stripWavHeader = false)
                    }
                } else {
                    Log.w(TAG, "TTS stream HTTP ${response.code} for $model")
                }
            }
        } catch (e: Exception) {
            // A cancellation by stopAudio, an HTTP failure and bad data all end up here; audio
            // already delivered still counts.
            Log.w(TAG, "TTS stream failed: ${e.message}")
        } finally {
            activeCalls.remove(streamCall)
        }

        // Any audio at all, even from a stream that was cut short, ends the method here without
        // the second request.
        if (gotAudio) return true

        // Attempt 2: non-streaming endpoint, used when the stream gave no audio.
        val url = "${VoiceConfig.API_BASE}/$model:generateContent?key=$apiKey"
        val plainCall = VoiceHttp.client.newCall(
            Request.Builder().url(url).post(payload.toRequestBody(mediaType)).build()
        )
        activeCalls.add(plainCall)
        try {
            // The whole body is read into a string, so no audio reaches onChunk until the full
            // response has arrived.
            plainCall.execute().use { response ->
                val json = response.body?.string()
                if (!response.isSuccessful || json.isNullOrBlank()) {
                    Log.w(TAG, "TTS HTTP ${response.code} for $model")
                    // This return false exits the whole method from inside the use block.
                    return false
                }
                val parts = partsOf(json) ?: return false
                handleParts(parts, stripWavHeader = true)
            }
        } catch (e: Exception) {
            Log.w(TAG, "TTS request failed: ${e.message}")
        } finally {
            activeCalls.remove(plainCall)
        }
        return gotAudio
    }

    /**
     * Takes the parts of the first candidate. Returns null when any level is missing, but a string
     * that is not JSON throws JSONException.
     */
    private fun partsOf(json: String): JSONArray? =
        JSONObject(json).optJSONArray("candidates")?.optJSONObject(0)
            ?.optJSONObject("content")?.optJSONArray("parts")

    /**
     * Speaks a pre-written sentence with the live TTS. [cacheFile] caches the
     * raw PCM so the same sentence is instant on replay (pass null to skip).
     */
    suspend fun speakText(
        text: String,
        language: String,
        onStarted: () -> Unit,
        onFinished: () -> Unit,
        cacheFile: File? = null
    ) {
        val gen = beginSession()
        withContext(Dispatchers.IO) {
            // If reading the cache file fails, the code falls through to a fresh fetch.
            if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                try {
                    playPcm(cacheFile.readBytes(), gen, onStarted, onFinished)
                    return@withContext
                } catch (_: Exception) { }
            }
            val key = apiKeyOrNull()
            var played = false
            if (key != null) {
                try {
                    val out = ByteArrayOutputStream()
                    // onStarted fires with the first chunk, while the rest is still downloading;
                    // played records that it has fired.
                    val ok = fetchTtsPcm(text, language, key, "gemini-3.8-flash-tts") {
                        if (!played) { played = true; onStarted() }
                        out.write(it)
                    }
                    if (ok && out.size() > 0) {
                        // The cache is written before playback, so a stop during playback still
                        // leaves the file in place.
                        if (cacheFile != null) cacheFile.writeBytes(out.toByteArray())
                        // The audio plays only after the whole fetch has ended. The callbacks are
                        // empty because onStarted has already fired and onFinished follows below
                        // behind a generation check.
                        playPcm(out.toByteArray(), gen, {}, {})
                        if (gen == generation) onFinished()
                        return@withContext
                    }
                } catch (_: Exception) { }
            }
            // Reached when there is no key, when an error was thrown, or when no audio came back.
            speakWithSystemTts(text, language, gen, onStarted, onFinished)
        }
    }

    /**
     * Plays one complete PCM buffer and suspends until it drains. The callbacks run only while gen
     * is current, so a stop suppresses onFinished.
     */
    private suspend fun playPcm(pcm: ByteArray, gen: Int, onStarted: () -> Unit, onFinished: () -> Unit) {
        val pcmPlayer = PcmStreamPlayer(VoiceConfig.PCM_SAMPLE_RATE)
        // Published so stopAudio can stop this player during playback.
        player = pcmPlayer
        try {
            if (gen != generation) return
            onStarted()
            pcmPlayer.write(pcm)
            // Checked again after the write, because a stop can arrive while the bytes are being
            // written.
            if (gen != generation) return
            pcmPlayer.awaitDrain()
        } finally {
            pcmPlayer.stop()
            // Cleared only if no newer playPcm has replaced it, so an old playback that is
            // finishing never detaches the new player.
            if (player === pcmPlayer) player = null
        }
        if (gen == generation) onFinished()
    }

    /** On-device TTS fallback using an installed male voice. */
    private suspend fun speakWithSystemTts(
        text: String, language: String, gen: Int,
        onStarted: () -> Unit, onFinished: () -> Unit
    ) {
        // Completed either by the utterance's done signal or by stopAudio through systemTtsDone,
        // so await returns in both cases.
        val done = CompletableDeferred<Unit>()
        val started = startSystemTts(text, language, gen, onStarted) { done.complete(Unit) }
        // With no engine, no readiness or no male voice, nothing is spoken, but onFinished still
        // fires for a current session so the caller is not left waiting.
        if (!started) {
            if (gen == generation) onFinished()
            return
        }
        done.await()
        if (gen == generation) onFinished()
    }

    /** Blocking variant for the streaming loop (one sentence at a time). */
    private fun speakWithSystemTtsBlocking(
        text: String, language: String, gen: Int, onStarted: () -> Unit
    ) {
        // A non-suspending wait for a non-suspending caller; the 60-second cap bounds the wait if
        // no done signal arrives.
        val latch = CountDownLatch(1)
        val started = startSystemTts(text, language, gen, onStarted) { latch.countDown() }
        // Nothing is awaited when the utterance never started.
        if (started) latch.await(60, TimeUnit.SECONDS)
    }

    /**
     * Returns true once speech has been queued. It returns false whenever a piece is missing, and
     * in that case whenDone is not called.
     */
    private fun startSystemTts(
        text: String, language: String, gen: Int,
        onStarted: () -> Unit, whenDone: () -> Unit
    ): Boolean {
        val tts = ensureSystemTts() ?: return false
        return try {
            // Wait up to 4 s for the engine to finish initialising.
            val ready = runBlocking {
                withTimeoutOrNull(4000) { ttsReady.await() }
            }
            if (ready != true) return false
            // Any language code other than ur and hi uses English (India).
            val locale = when (language) {
                "ur" -> Locale("ur", "PK")
                "hi" -> Locale("hi", "IN")
                else -> Locale("en", "IN")
            }
            // Without a male voice for the locale, the system voice is not used at all.
            val voice = pickMaleVoice(tts, locale) ?: return false
            tts.voice = voice
            // Pitch and rate are set a little below the engine's default of 1.0.
            tts.setPitch(0.9f)
            tts.setSpeechRate(0.95f)
            // The listener is replaced on every call, so only the latest utterance's callbacks
            // run.
            // onStarted is suppressed once a newer session exists.
            tts.setOnUtteranceProgressListener(SystemTtsProgressListener(gen, this, onStarted, whenDone))
            // Set before speak, so a stopAudio that arrives while speech is starting can still
            // release the waiter.
            systemTtsDone = whenDone
            // QUEUE_FLUSH drops whatever the engine was speaking; the utterance id embeds gen.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "voice_${gen}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "System TTS failed: ${e.message}")
            false
        }
    }

    /**
     * Generation rises by two per session: stopAudio bumps it once, and the second bump gives the
     * new id. At 4, stopAudio makes it 5 and the session gets 6, so any work still holding 4 sees
     * a mismatch.
     */
    private fun beginSession(): Int {
        stopAudio()
        generation++
        return generation
    }

    /**
     * generation is bumped first, so every running loop sees a stale id at its next check, even if
     * one of the steps below fails.
     */
    fun stopAudio() {
        generation++
        try {
            // Cancelling makes calls blocked in execute() or in a body read throw on their own
            // threads, where the surrounding methods catch the exception.
            activeCalls.forEach { it.cancel() }
            activeCalls.clear()
            player?.stop()
            player = null
            systemTts?.stop()
            // Releases whichever waiter is pending, then clears the hook so a later stop cannot
            // call it a second time.
            systemTtsDone?.invoke()
            systemTtsDone = null
        } catch (e: Exception) {
            // The steps share one try block, so an exception in one step skips the steps after it.
            Log.w(TAG, "stopAudio: ${e.message}")
        }
    }

    /**
     * Stops everything, then shuts the engine down. Because ttsCreated stays true, the system
     * voice is gone for the rest of this instance.
     */
    fun release() {
        stopAudio()
        try {
            systemTts?.shutdown()
            systemTts = null
        } catch (_: Exception) { }
    }

    /**
     * The language name used in prompts; any code other than ur and hi maps to Indian English.
     */
    private fun languageName(language: String): String = when (language) {
        "ur" -> "Urdu"
        "hi" -> "Hindi"
        else -> "Indian English"
    }

    /**
     * A fixed greeting for each language code, with the English text for any other code. greet
     * speaks it with the system voice, and the prefetch methods cache its Gemini audio.
     */
    private fun greetingText(language: String): String = when (language) {
        "ur" -> "\u0627\u0644\u0633\u0644\u0627\u0645 \u0639\u0644\u06cc\u06a9\u0645\u06d4 \u0622\u067e \u0627\u0633 \u0633\u0648\u0627\u0644 \u06a9\u06d2 \u0628\u0627\u0631\u06d2 \u0645\u06cc\u06ba \u0645\u0632\u06cc\u062f \u06a9\u06cc\u0627 \u062c\u0627\u0646\u0646\u0627 \u0686\u0627\u06c1\u062a\u06d2 \u06c1\u06cc\u06ba\u061f"
        "hi" -> "\u0905\u0938\u094d\u0938\u0932\u093e\u092e\u0941 \u0905\u0932\u0948\u0915\u0941\u092e\u0964 \u0906\u092a \u0907\u0938 \u0938\u0935\u093e\u0932 \u0915\u0947 \u092c\u093e\u0930\u0947 \u092e\u0947\u0902 \u0914\u0930 \u0915\u094d\u092f\u093e \u091c\u093e\u0928\u0928\u093e \u091a\u093e\u0939\u0924\u0947 \u0939\u0948\u0902?"
        else -> "Assalamu alaikum. What would you like to know more about this question?"
    }

    /**
     * Builds the fixed answer used when there is no key or the stream fails, with one branch for
     * ur, one for hi and one for any other code. Each branch puts correctAnswer into its spoken
     * text and carries three citations, a follow-up question and hasDirectAudio false.
     */
    private fun getScholarlyFallback(correctAnswer: String, language: String): LiveVoiceScholarResult {
        return if (language == "ur") {
            LiveVoiceScholarResult(
                spokenAnswerText = "\u0635\u062d\u06cc\u062d \u062c\u0648\u0627\u0628 \u06c1\u06d2 \"$correctAnswer\"\u06d4 \u06cc\u06c1 \u0645\u0628\u0627\u0631\u06a9 \u062d\u06a9\u0645 \u0642\u0631\u0622\u0646 \u06a9\u0631\u06cc\u0645 \u0627\u0648\u0631 \u0635\u062d\u06cc\u062d\u06cc\u0646 \u06a9\u06cc \u0645\u0633\u062a\u0646\u062f \u0631\u0648\u0627\u06cc\u0627\u062a \u0633\u06d2 \u062b\u0627\u0628\u062a \u06c1\u06d2\u06d4 \u062a\u0645\u0627\u0645 \u0627\u06c1\u0644 \u0633\u0646\u062a \u06a9\u0627 \u0627\u0633 \u067e\u0631 \u0627\u062c\u0645\u0627\u0639 \u06c1\u06d2\u06d4 \u06a9\u06cc\u0627 \u0622\u067e \u0627\u0633 \u0648\u0627\u0642\u0639\u06d2 \u0627\u0648\u0631 \u067e\u0633 \u0645\u0646\u0638\u0631 \u06a9\u06d2 \u0645\u062a\u0639\u0644\u0642 \u0645\u0632\u06cc\u062f \u062a\u0641\u0635\u06cc\u0644 \u062c\u0627\u0646\u0646\u0627 \u0686\u0627\u06c1\u062a\u06d2 \u06c1\u06cc\u06ba\u061f",
                citations = listOf(
                    "\u0642\u0631\u0622\u0646 \u06a9\u0631\u06cc\u0645",
                    "\u0635\u062d\u06cc\u062d \u0627\u0644\u0628\u062e\u0627\u0631\u06cc",
                    "\u0635\u062d\u06cc\u062d \u0645\u0633\u0644\u0645"
                ),
                hasDirectAudio = false,
                followUpQuery = "\u06a9\u06cc\u0627 \u0622\u067e \u0627\u0633 \u06a9\u06d2 \u0628\u0627\u0631\u06d2 \u0645\u06cc\u06ba \u0645\u0632\u06cc\u062f \u062c\u0627\u0646\u0646\u0627 \u0686\u0627\u06c1\u062a\u06d2 \u06c1\u06cc\u06ba\u061f"
            )
        } else if (language == "hi") {
            LiveVoiceScholarResult(
                spokenAnswerText = "\u092a\u094d\u0930\u092e\u093e\u0923\u093f\u0924 \u0909\u0924\u094d\u0924\u0930 \u0939\u0948 \"$correctAnswer\"\u0964 \u092f\u0939 \u092a\u0935\u093f\u0924\u094d\u0930 \u0915\u0941\u0930\u093e\u0928 \u0914\u0930 \u0938\u0939\u0940\u0939 \u0939\u0926\u0940\u0938\u094b\u0902 \u0915\u0947 \u0938\u094d\u092a\u0937\u094d\u091f \u092a\u094d\u0930\u092e\u093e\u0923\u094b\u0902 \u092a\u0930 \u0906\u0927\u093e\u0930\u093f\u0924 \u0939\u0948\u0964 \u0915\u094d\u092f\u093e \u0906\u092a \u0907\u0938 \u0910\u0924\u093f\u0939\u093e\u0938\u093f\u0915 \u0918\u091f\u0928\u093e \u0914\u0930 \u0938\u0902\u0926\u0930\u094d\u092d \u0915\u0947 \u092c\u093e\u0930\u0947 \u092e\u0947\u0902 \u0914\u0930 \u0905\u0927\u093f\u0915 \u0935\u093f\u0938\u094d\u0924\u093e\u0930 \u0938\u0947 \u091c\u093e\u0928\u0928\u093e \u091a\u093e\u0939\u0924\u0947 \u0939\u0948\u0902?",
                citations = listOf(
                    "\u092a\u0935\u093f\u0924\u094d\u0930 \u0915\u0941\u0930\u093e\u0928",
                    "\u0938\u0939\u0940\u0939 \u0905\u0932-\u092c\u0941\u0916\u093e\u0930\u0940",
                    "\u0938\u0939\u0940\u0939 \u092e\u0941\u0938\u094d\u0932\u093f\u092e"
                ),
                hasDirectAudio = false,
                followUpQuery = "\u0915\u094d\u092f\u093e \u0906\u092a \u0907\u0938 \u0938\u0902\u0926\u0930\u094d\u092d \u0915\u0947 \u092c\u093e\u0930\u0947 \u092e\u0947\u0902 \u0914\u0930 \u0905\u0927\u093f\u0915 \u091c\u093e\u0928\u0928\u093e \u091a\u093e\u0939\u0924\u0947 \u0939\u0948\u0902?"
            )
        } else {
            LiveVoiceScholarResult(
                spokenAnswerText = "The authentic answer is \"$correctAnswer\". This fundamental principle is firmly established in the Holy Quran and authentic traditions of Sahih al-Bukhari and Sahih Muslim. Would you like to know more about this specific incident or historical context?",
                citations = listOf("Holy Quran", "Sahih al-Bukhari", "Sahih Muslim"),
                hasDirectAudio = false,
                followUpQuery = "Would you like to know more about this historical incident?"
            )
        }
    }
}
