/*
 * Holds one scholar reply: explanation, citations, follow-up prompt and query flag.
 */
package com.example.ai

/**
 * Only the explanation is required; the rest default to empty or true.
 */
data class ScholarResponse(
    val explanationText: String,
    val primaryCitations: List<String> = emptyList(),
    val followUpPrompt: String = "",
    val isIslamicQuery: Boolean = true
)
