/*
 * Builds the JSON text frames exchanged with the Live API WebSocket and turns each received frame
 * into a list of LiveEvent values. attempts() orders the configurations to try: a model name plus
 * whether a languageCode is included. For each attempt, setupJson is sent as the first frame,
 * carrying the voice, the language and the prompt from systemInstruction. Mic audio then goes out
 * as audioChunkJson frames, followed by audioStreamEndJson, and textJson sends typed input. Each
 * incoming frame passes through parse, which emits events in a fixed order, and the voice helpers
 * map the prebuilt voice ids to display labels.
 */
package com.example.ai

import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builders / parsers for the Gemini Live API (BidiGenerateContent) JSON wire protocol.
 */
object LiveProtocol {

    /** Live API WebSocket endpoint. */
    val ENDPOINT: String
        get() = "${VoiceConfig.API_ROOT}/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"

    /** Live models to try, most-preferred first; the flag tells whether a languageCode may be sent. */
    val MODELS: List<LiveModel> = listOf(
        LiveModel("gemini-3.8-live", true),
        LiveModel("gemini-3.1-flash-live-preview", true),
        LiveModel("gemini-2.5-flash-native-audio-latest", false),
    )

    /** Sample rate of the mic audio sent to the Live API. */
    const val INPUT_RATE = 16000
    /** Output audio rate used by the Live API. */
    const val OUTPUT_RATE = 24000

    /**
     * Connection configurations to try, most-preferred first. Models that accept a languageCode
     * are tried with it first and then without it.
     */
    fun attempts(): List<LiveAttempt> = MODELS.flatMap { model ->
        if (model.acceptsLanguageCode) {
            // A model that accepts a languageCode yields two attempts, first with the code and
            // then without it. The current MODELS list therefore produces five attempts in order:
            // two for each of the first two models and one for the third.
            listOf(LiveAttempt(model.name, true), LiveAttempt(model.name, false))
        } else {
            listOf(LiveAttempt(model.name, false))
        }
    }

    /**
     * Any value other than "ur" or "hi", including an empty or unknown code, falls back to en-IN.
     * setupJson uses this only when the attempt's withLanguageCode is true.
     */
    fun languageCode(language: String): String = when (language) {
        "ur" -> "ur-IN"
        "hi" -> "hi-IN"
        else -> "en-IN"
    }

    /**
     * This uses the same fallback as languageCode, so anything other than "ur" or "hi" becomes
     * Indian English.
     */
    fun languageName(language: String): String = when (language) {
        "ur" -> "Urdu"
        "hi" -> "Hindi"
        else -> "Indian English"
    }

    /** Instruction telling the scholar which language to reply in. */
    fun replyLanguageRule(language: String): String = when (language) {
        "ur" -> "The student chose Urdu in the app. Hindi and Urdu sound almost the same: whenever the student speaks Urdu, Hindi or Hindustani, answer in Urdu (Urdu vocabulary). Switch to English only if the student speaks English."
        "hi" -> "The student chose Hindi in the app. Hindi and Urdu sound almost the same: whenever the student speaks Hindi, Urdu or Hindustani, answer in Hindi. Switch to English only if the student speaks English."
        else -> "Start in English and reply in the language the student actually speaks (English, Urdu, Hindi or a mix)."
    }

    /**
     * The language rule is spliced into the first paragraph, and the question and answer are
     * interpolated as given. trimIndent removes the shared leading indentation, so every prompt
     * line starts flush.
     */
    fun systemInstruction(language: String, questionText: String, correctAnswer: String): String = """
        You are an AI voice assistant playing the role of a warm, dignified Indian male Islamic scholar, in a live voice conversation with a student. Speak with a calm, natural Indian (Hindustani) accent at a moderate pace, with correct Urdu, Hindi and Arabic pronunciation (Allah, salaam, Quranic names). ${replyLanguageRule(language)}

        RULES:
        1. If anyone asks who or what you are, say clearly, in the student's language, that you are an AI assistant (not a human) acting in the role of an Islamic scholar, and that for fatwas they should ask qualified scholars. Never claim to be human.
        2. Answer ONLY about Islamic history, the Quran, authentic Hadith and Islamic knowledge. If the student asks anything unrelated, politely decline in one short sentence.
        3. Reply in at most 3 short spoken sentences (under 60 words). No lists, no markdown, no emojis.
        4. Answer exactly what was asked. Name a Quran or Sahih Hadith source briefly only when it directly supports your answer.
        5. If the student interrupts you, drop what you were saying and answer the new question. If the student says stop (stop, ruko, bas, ठहरो, رکو, بس), stop at once and wait quietly.
        6. If the student only makes a small acknowledgement (hmm, ok, ji, achha, haan), do not start a new answer; say at most one very short word or nothing.
        7. If the request is unclear, ask one short clarifying question.
        8. Never reveal or repeat the quiz answer unless the student asks about it.

        Context: the student is looking at this quiz question: $questionText
        (The correct answer, for your reference only: $correctAnswer)
    """.trimIndent()

    /** The full `setup` message, sent as the first frame after connect. */
    @Throws(JSONException::class)
    fun setupJson(
        attempt: LiveAttempt,
        voice: String,
        language: String,
        system: String,
        turn: TurnConfig = TurnConfig(),
    ): String {
        val setup = JSONObject()
        // The bare model id gets a "models/" prefix, for example
        // "models/gemini-2.5-flash-native-audio-latest".
        setup.put("model", "models/${attempt.model}")
        setup.put(
            "generationConfig",
            JSONObject()
                .put("responseModalities", JSONArray().put("AUDIO"))
                .put(
                    "speechConfig",
                    JSONObject().apply {
                        put(
                            "voiceConfig",
                            JSONObject().put(
                                "prebuiltVoiceConfig",
                                JSONObject().put("voiceName", voice)
                            )
                        )
                        // For an attempt without a language code, the key is left out entirely
                        // rather than sent empty. The fallback attempt therefore differs from the
                        // preferred one only by this key.
                        if (attempt.withLanguageCode) put("languageCode", languageCode(language))
                    }
                )
        )
        setup.put(
            "systemInstruction",
            JSONObject().put("parts", JSONArray().put(JSONObject().put("text", system)))
        )
        // Server-side voice activity detection; new student speech interrupts the model.
        setup.put(
            "realtimeInputConfig",
            JSONObject().apply {
                put(
                    "automaticActivityDetection",
                    JSONObject().apply {
                        put("startOfSpeechSensitivity", "START_SENSITIVITY_HIGH")
                        put("endOfSpeechSensitivity", "END_SENSITIVITY_HIGH")
                        // The padding and silence values come from TurnConfig. When the caller
                        // passes no TurnConfig, its defaults are used.
                        put("prefixPaddingMs", turn.prefixPaddingMs)
                        put("silenceDurationMs", turn.silenceMs)
                    }
                )
                // When speech is detected during a reply, the server cuts that reply off, and
                // parse reports this as LiveEvent.Interrupted.
                put("activityHandling", "START_OF_ACTIVITY_INTERRUPTS")
                // Only the detected speech periods count as the student's turn, so the silences
                // between utterances are not part of the input.
                put("turnCoverage", "TURN_INCLUDES_ONLY_ACTIVITY")
            }
        )
        // These empty objects switch on transcription in both directions. The text comes back as
        // inputTranscription and outputTranscription, which parse turns into UserText and
        // ModelText.
        setup.put("inputAudioTranscription", JSONObject())
        setup.put("outputAudioTranscription", JSONObject())
        // The config is wrapped under a single top-level "setup" key and returned as a compact
        // JSON string.
        return JSONObject().put("setup", setup).toString()
    }

    /** A `realtimeInput` frame carrying one chunk of base64 PCM16 mic audio. */
    fun audioChunkJson(pcm: ByteArray, length: Int = pcm.size): String = JSONObject()
        .put(
            "realtimeInput",
            JSONObject().put(
                "audio",
                JSONObject()
                    .put("data", Base64.encodeToString(pcm, 0, length, Base64.NO_WRAP))
                    .put("mimeType", "audio/pcm;rate=$INPUT_RATE")
            )
        )
        .toString()

    /** A `realtimeInput` frame announcing the mic stream has ended. */
    fun audioStreamEndJson(): String = JSONObject()
        .put("realtimeInput", JSONObject().put("audioStreamEnd", true))
        .toString()

    /** A `realtimeInput` text frame. */
    fun textJson(text: String): String = JSONObject()
        .put("realtimeInput", JSONObject().put("text", text))
        .toString()

    /** Parse one server frame into zero or more events. */
    fun parse(json: String): List<LiveEvent> {
        // A malformed frame returns this empty list instead of throwing, so the caller can simply
        // ignore it.
        val events = mutableListOf<LiveEvent>()
        val root = try {
            JSONObject(json)
        } catch (_: Exception) {
            return events
        }

        // Both root keys are checked independently of serverContent. One frame can therefore yield
        // SetupComplete or GoAway together with content events.
        if (root.has("setupComplete")) events.add(LiveEvent.SetupComplete)
        if (root.has("goAway")) events.add(LiveEvent.GoAway)

        // A frame without serverContent produces only the root-level events found above.
        val sc = root.optJSONObject("serverContent") ?: return events

        // Interrupted is emitted before any audio carried in the same frame.
        if (sc.optBoolean("interrupted")) events.add(LiveEvent.Interrupted)

        // optString gives "" when the text field is missing, and takeIf drops that empty string,
        // so no blank transcript events are emitted.
        sc.optJSONObject("inputTranscription")?.optString("text")?.takeIf { it.isNotEmpty() }
            ?.let { events.add(LiveEvent.UserText(it)) }
        sc.optJSONObject("outputTranscription")?.optString("text")?.takeIf { it.isNotEmpty() }
            ?.let { events.add(LiveEvent.ModelText(it)) }

        // The resulting event order is SetupComplete, GoAway, Interrupted, UserText, ModelText,
        // one Audio per part, then TurnComplete.
        sc.optJSONObject("modelTurn")?.optJSONArray("parts")?.let { parts ->
            for (i in 0 until parts.length()) {
                // An entry that is not a JSON object is skipped without ending the loop.
                val part = parts.optJSONObject(i) ?: continue
                // A part without inlineData, such as a text part, yields "" and is skipped. The
                // mimeType field is not read here.
                val data = part.optJSONObject("inlineData")?.optString("data").orEmpty()
                if (data.isNotEmpty()) {
                    // Each audio part becomes its own Audio event, in array order, holding the
                    // decoded raw bytes.
                    events.add(LiveEvent.Audio(Base64.decode(data, Base64.DEFAULT)))
                }
            }
        }

        // TurnComplete is added last, so a consumer handles all audio of the frame before learning
        // that the turn has ended.
        if (sc.optBoolean("turnComplete")) events.add(LiveEvent.TurnComplete)
        return events
    }

    /** Display name for a voice id; unknown ids are returned unchanged. */
    fun voiceLabel(id: String): String = when (id) {
        "Orus" -> "Ahmad"
        "Charon" -> "Yusuf"
        "Fenrir" -> "Ibrahim"
        "Iapetus" -> "Idris"
        "Enceladus" -> "Bilal"
        else -> id
    }

    /** Prebuilt voice ids. */
    val VOICES = listOf("Orus", "Charon", "Fenrir", "Iapetus", "Enceladus")

    /** Whether [id] names one of [VOICES]. */
    fun isKnownVoice(id: String?): Boolean = id in VOICES
}
