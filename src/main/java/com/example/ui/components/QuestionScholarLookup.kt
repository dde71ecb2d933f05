/*
 * Runs one scholar lookup for a question. It sets the loading flag, waits for the service reply,
 * stores the reply in shared Compose state, clears the flag and then speaks the explanation.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.ai.GeminiScholarService
import com.example.ai.ScholarResponse

suspend fun lookupQuestionScholar(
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
    // The reply is stored before loading is cleared, so the UI never sees a finished state that
    // still holds the previous answer.
    scholarResponse.value = newResp
    isLoading.value = false
    speakText(newResp.explanationText)
}
