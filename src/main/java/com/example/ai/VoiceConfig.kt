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

    /** Gemini API routes live here; model slugs are appended per call. */
    const val API_BASE = "https://generativelanguage.googleapis.com/v1beta/models"
}
