/*
 * Sends the user's spoken text to the scholar service as the query. It then updates the loading
 * and response states in the same order as the other lookups and reads the explanation aloud.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.ai.GeminiScholarService
import com.example.ai.ScholarResponse

suspend fun lookupSpokenScholar(
    service: GeminiScholarService,
    questionText: String,
    correctAnswer: String,
    spokenText: String,
    language: String,
    speakText: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    scholarResponse: MutableState<ScholarResponse>
) {
    isLoading.value = true
    val resp = service.consultScholar(
        questionText,
        correctAnswer,
        spokenText,
        language
    )
    // The response is published before isLoading turns false.
    scholarResponse.value = resp
    isLoading.value = false
    speakText(resp.explanationText)
}
