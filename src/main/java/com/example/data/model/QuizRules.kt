package com.example.data.model

/**
 * Core quiz round rules.
 *
 * These are pure functions with no Android/Compose dependencies.
 */
object QuizRules {

    /**
     * Returns a freshly randomised deck of question ids for a round.
     *
     * Guarantees:
     * - only deals ids taken from [ids];
     * - avoids repeating the immediately-previous order when there is more
     *   than one card to choose from.
     */
    fun shuffledDeck(
        ids: List<String>,
        previous: List<String> = emptyList()
    ): List<String> {
        // Empty ids give an empty deck. A single id is dealt as it is, even when it matches
        // previous.
        val shuffled = ids.shuffled()
        // Guard against an identical consecutive deal when there are ≥2 cards.
        return if (shuffled.size > 1 && shuffled == previous) {
            // Rotating left by one, for example [a, b, c] to [b, c, a], keeps the same ids but
            // moves away from the previous order.
            shuffled.drop(1) + shuffled.first()
        } else {
            shuffled
        }
    }

    /**
     * Health points ("Lives") for a round given how many questions are dealt.
     *
     * HP = 30% of the dealt cards rounded up, at least 1. Negative counts
     * are treated as 0.
     */
    fun heartsFor(totalQuestions: Int): Int =
        ((totalQuestions.coerceAtLeast(0) * 3 + 9) / 10).coerceAtLeast(1)
    //                                 ^^^^^^^^^^^^^^^^^^^ ceil(0.3 * n)
}
