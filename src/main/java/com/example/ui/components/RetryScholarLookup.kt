/*
 * Runs the same sequence as lookupQuestionScholar for a retry query. It sets the loading flag,
 * suspends on consultScholar, publishes the reply, clears the flag, then speaks the explanation
 * through the callback.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.ai.GeminiScholarService
import com.example.ai.ScholarResponse

suspend fun lookupRetryScholar(
    service: GeminiScholarService,
    questionText: String,
    correctAnswer: String,
    query: String,
    language: String,
    speakText: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    scholarResponse: MutableState<ScholarResponse>
) {
    isLoading.value = true
    val newResp = service.consultScholar(
        questionText,
        correctAnswer,
        query,
        language
    )
    scholarResponse.value = newResp
    isLoading.value = false
    // Speech starts only after both state updates have been written.
    speakText(newResp.explanationText)
}
