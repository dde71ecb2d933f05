package com.example.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.consultAndSpeak(
    service: GeminiRealisticVoiceService,
    questionText: String,
    correctAnswer: String,
    userQuery: String,
    languageCode: String,
    apiKey: String,
    generation: Int,
    fullAnswer: StringBuilder,
    onTtsStart: () -> Unit
) {
    // Unbounded, so trySend never fails for lack of room and the answer stream never waits on
    // speech synthesis.
    val sentenceChannel = Channel<String>(Channel.UNLIMITED)
    val streamJob = launch(Dispatchers.IO) {
        try {
            service.streamAnswerSentences(
                questionText, correctAnswer, userQuery, languageCode,
                apiKey, generation
            ) { sentence ->
                fullAnswer.append(sentence).append(' ')
                sentenceChannel.trySend(sentence)
            }
        } finally {
            // Closing in finally ends the TTS loop below even when streaming throws.
            sentenceChannel.close()
        }
    }
    val ttsJob = launch(Dispatchers.IO) {
        val stream = PcmStreamPlayer(24000)
        service.player = stream
        var started = false
        try {
            for (sentence in sentenceChannel) {
                // A newer generation supersedes this answer, so leftover sentences are dropped.
                if (generation != service.generation) break
                val ok = service.fetchTtsPcm(
                    sentence, languageCode, apiKey,
                    "gemini-3.8-flash-tts"
                ) { pcm ->
                    if (generation == service.generation) {
                        onTtsStart()
                        stream.write(pcm)
                        started = true
                    }
                }
                // Fall back to the system voice for sentences the remote TTS could not render.
                if (!ok && generation == service.generation) {
                    service.speakWithSystemTtsBlocking(
                        sentence, languageCode, generation, onTtsStart
                    )
                    started = true
                }
            }
            if (generation == service.generation) stream.awaitDrain()
        } finally {
            stream.stop()
            // Another call may already have installed its own player; clear the field only if it
            // is still ours.
            if (service.player === stream) service.player = null
        }
        // Last resort only when nothing was played, this request is still current and no answer
        // text arrived.
        if (!started && generation == service.generation && fullAnswer.isBlank()) {
            val fallback = service.getScholarlyFallback(correctAnswer, languageCode)
            fullAnswer.append(fallback.spokenAnswerText)
            service.speakWithSystemTtsBlocking(
                fallback.spokenAnswerText, languageCode, generation, onTtsStart
            )
        }
    }
    // Returns only after both streaming and speech have finished.
    streamJob.join()
    ttsJob.join()
}
