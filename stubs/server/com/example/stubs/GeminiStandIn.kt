// Stand-in for Google's Gemini API and the recitation audio host (neither reachable here): a local
// server on 127.0.0.1 speaking the same JSON, SSE and WebSocket protocol, built on okhttp's
// mockwebserver. It accepts only the keys it was started with; every answer is computed from the
// request it gets. Started by the tests and by the start command (AppDriver), which point the app's
// settings (gemini.base.url, ayah.audio.base.url) at it.
package com.example.stubs

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * One Dispatcher answers every request: paths under /data go to the audio files with no key check,
 * a bad key gets a 400 or a socket that closes, /ws/ paths get a LiveSocket or a Withdrawn socket
 * depending on the live flag, and other paths get replies built from the prompt in the first part.
 * Each LiveSocket keeps its own question and byte counts for one connection.
 */
class GeminiStandIn(private val keys: Set<String>) : Dispatcher() {
    private val server = MockWebServer().apply { dispatcher = this@GeminiStandIn }

    /** The root address to put in gemini.base.url; the audio host is under $baseUrl/data (ayah.audio.base.url). */
    lateinit var baseUrl: String
        private set

    /** Off: the Live socket refuses every model, as the real service does for a model it no longer serves; REST keeps answering. */
    @Volatile var live = true

    fun start(): GeminiStandIn = apply {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = server.url("/").toString().removeSuffix("/")
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path.startsWith("/data/")) return audioFile(path)
        if (request.method == "HEAD") return MockResponse()
        if (url.queryParameter("key") !in keys) {
            val refusal = MockResponse().setResponseCode(400).setBody(error("API key not valid. Please pass a valid API key."))
            // The Live socket takes the upgrade, then closes as the real service does.
            return if (path.startsWith("/ws/")) MockResponse().withWebSocketUpgrade(Refuse()) else refusal
        }
        if (path.startsWith("/ws/")) return MockResponse().withWebSocketUpgrade(if (live) LiveSocket() else Withdrawn())
        if (path == "/v1beta/models") {
            return json(JSONObject().put("models", JSONArray().put(JSONObject().put("name", "models/gemini-3.5-flash"))))
        }
        val body = JSONObject(request.body.readUtf8())
        val prompt = body.getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text")
        val audio = body.optJSONObject("generationConfig")?.optJSONArray("responseModalities")?.toString()?.contains("AUDIO") == true
        val chunks = if (audio) speech(prompt).let { listOf(it.copyOfRange(0, it.size / 2), it.copyOfRange(it.size / 2, it.size)) }
            .map { audioPart(it) } else sentences(answer(prompt)).map { JSONObject().put("text", it) }
        return when {
            // Always sends SSE frames, whatever the alt parameter is, whereas the real
            // streamGenerateContent gives a JSON array unless alt=sse is asked for.
            path.endsWith(":streamGenerateContent") -> MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody(chunks.joinToString("") { "data: ${candidate(JSONArray().put(it))}\r\n\r\n" })
            path.endsWith(":generateContent") -> json(candidate(JSONArray(chunks)))
            else -> MockResponse().setResponseCode(404).setBody(error("Not found"))
        }
    }

    /** Recitation and translation audio: /data/{reciter}/{surah:3}{ayah:3}.mp3, for verses that exist. */
    private fun audioFile(path: String): MockResponse {
        val verse = Regex("/data/.+/(\\d{3})(\\d{3})\\.mp3").matchEntire(path)
            ?: return MockResponse().setResponseCode(404)
        val (surah, ayah) = verse.destructured.toList().map { it.toInt() }
        if (surah !in 1..114 || ayah !in 1..(AYAHS.getOrNull(surah - 1) ?: 0)) return MockResponse().setResponseCode(404)
        // The body is a WAV-framed 220 Hz tone, not MP3 data, though both the path and the
        // Content-Type name MP3.
        return MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(wav(tone(0.4 + ayah % 5 * 0.1))))
    }

    private inner class LiveSocket : WebSocketListener() {
        private var question = ""
        private var speech = 0
        private var silence = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            message.optJSONObject("setup")?.let { setup ->
                val system = setup.optJSONObject("systemInstruction")?.optJSONArray("parts")?.optJSONObject(0)?.optString("text").orEmpty()
                question = system.substringAfter("quiz question:", "").substringBefore('\n').trim()
                webSocket.send("""{"setupComplete":{}}""")
                return
            }
            val input = message.optJSONObject("realtimeInput") ?: return
            when {
                input.has("text") -> turn(webSocket, null, "Peace be upon you. Ask me anything about: $question")
                input.has("audio") -> {
                    val pcm = Base64.decode(input.getJSONObject("audio").getString("data"), Base64.DEFAULT)
                    if (rms(pcm) > 500) { speech += pcm.size; silence = 0 } else if (speech > 0) silence += pcm.size
                    // 0.4 s of silence after speech ends the student's turn.
                    if (speech > 0 && silence >= 12_800) heard(webSocket)
                }
                input.optBoolean("audioStreamEnd") && speech > 0 -> heard(webSocket)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun heard(webSocket: WebSocket) {
            val seconds = "%.1f".format(speech / 32_000.0)
            speech = 0; silence = 0
            // The input transcription is only the length of the speech, such as "(1.5 s of
            // speech)" for 48,000 bytes, where the real Live API sends the words it heard.
            turn(webSocket, "($seconds s of speech)", "You spoke for $seconds seconds about: $question")
        }

        private fun turn(webSocket: WebSocket, heard: String?, reply: String) {
            heard?.let { webSocket.send(JSONObject().put("serverContent", JSONObject().put("inputTranscription", JSONObject().put("text", it))).toString()) }
            webSocket.send(JSONObject().put("serverContent", JSONObject().put("outputTranscription", JSONObject().put("text", reply))).toString())
            speech(reply).toList().chunked(9_600).forEach { chunk ->
                webSocket.send(JSONObject().put("serverContent", JSONObject().put("modelTurn", JSONObject().put("parts", JSONArray().put(audioPart(chunk.toByteArray()))))).toString())
            }
            webSocket.send("""{"serverContent":{"turnComplete":true}}""")
        }
    }

    private class Refuse : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.close(1008, "API key not valid. Please pass a valid API key.")
        }
    }

    private class Withdrawn : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val model = JSONObject(text).optJSONObject("setup")?.optString("model") ?: return
            webSocket.close(1008, "$model is not found for API version v1beta")
        }
    }

    companion object {
        // Verses per surah, for the audio host's 404 on a verse that does not exist.
        private val AYAHS = intArrayOf(7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99, 128, 111, 110, 98, 135,
            112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182, 88, 75, 85, 54, 53, 89, 59, 37, 35, 38, 29, 18, 45,
            60, 49, 62, 55, 78, 96, 29, 22, 24, 13, 14, 11, 11, 18, 12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40, 31, 50, 40, 46, 42, 29,
            19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21, 11, 8, 8, 19, 5, 8, 8, 11, 11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6)

        private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
        private fun error(message: String) = JSONObject().put("error", JSONObject().put("code", 400).put("message", message)).toString()
        /**
         * Responses carry only candidates with content, whereas the real API also adds fields such
         * as finishReason and usageMetadata.
         */
        private fun candidate(parts: JSONArray) =
            JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", JSONObject().put("role", "model").put("parts", parts))))
        private fun audioPart(pcm: ByteArray) = JSONObject().put("inlineData",
            JSONObject().put("mimeType", "audio/L16;codec=pcm;rate=24000").put("data", Base64.encodeToString(pcm, Base64.NO_WRAP)))

        /** The answer to a prompt, from the quiz question, answer and student's question it names. */
        fun answer(prompt: String): String {
            fun field(vararg names: String) = names.firstNotNullOfOrNull { name ->
                prompt.lines().firstOrNull { it.startsWith(name) }?.substringAfter(name)?.trim()?.takeIf { it.isNotEmpty() }
            }
            val fact = field("Correct Fact:", "Correct answer:") ?: return prompt.lines().last().trim()
            val question = field("User's question:", "Student's spoken question:", "Question:", "Quiz question the student is looking at:")
            return "You asked about: $question. The answer is $fact. This is what the Quran and the authentic Sunnah teach."
        }

        private fun sentences(text: String) = text.split(Regex("(?<=\\.) ")).map { "$it " }

        /** 24 kHz 16-bit mono PCM, 60 ms a character, so its length follows the text. */
        fun speech(text: String) = tone(0.06 * text.length)

        private fun tone(seconds: Double): ByteArray {
            val samples = (24_000 * seconds).toInt()
            val out = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until samples) out.putShort((4000 * sin(2 * PI * 220 * i / 24_000)).toInt().toShort())
            return out.array()
        }

        private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(1); putShort(1); putInt(24_000); putInt(48_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(pcm.size); put(pcm)
        }.array()

        private fun rms(pcm: ByteArray): Double {
            val shorts = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            if (shorts.remaining() == 0) return 0.0
            var sum = 0.0
            while (shorts.hasRemaining()) shorts.get().toDouble().let { sum += it * it }
            return sqrt(sum / pcm.size * 2)
        }
    }
}
