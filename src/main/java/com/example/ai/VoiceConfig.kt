package com.example.ai

/** Models and plumbing for the Gemini voice agent. */
object VoiceConfig {
    /** Reasoning + tool calling. */
    const val TEXT_MODEL = "gemini-3.5-flash"

    /** Speech synthesis models, by speed and quality. */
    const val TTS_MODEL_FAST = "gemini-3.8-flash-tts"
    const val TTS_MODEL_FALLBACK = "gemini-2.5-flash-preview-tts"
    const val TTS_MODEL_QUALITY = "gemini-2.5-pro-preview-tts"

    const val VOICE_NAME = "Orus"

    /**
     * Volatile so a voice changed on one thread is seen by readers on others; starts as
     * VOICE_NAME.
     */
    @Volatile
    var voice = VOICE_NAME

    /** Sample rate of the PCM audio Gemini TTS returns: 24 kHz. */
    const val PCM_SAMPLE_RATE = 24_000

    /**
     * The Gemini API's address. The system property gemini.base.url points it elsewhere (runs here
     * point it at the local stand-in); read on each call.
     */
    val API_ROOT: String
        get() = System.getProperty("gemini.base.url") ?: "https://generativelanguage.googleapis.com"

    /** Gemini API routes live here; model slugs are appended per call. */
    val API_BASE: String get() = "$API_ROOT/v1beta/models"
}
