/*
 * Holds a spoken answer with optional citations, an audio flag and a follow-up query.
 */
package com.example.ai

data class LiveVoiceScholarResult(
    val spokenAnswerText: String,
    val citations: List<String> = emptyList(),
    val hasDirectAudio: Boolean = false,
    val followUpQuery: String = ""
)
