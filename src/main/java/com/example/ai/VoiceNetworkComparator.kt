package com.example.ai

import android.speech.tts.Voice

// Ties are broken in favour of voices that work offline.
private class VoiceNetworkComparator(private val previous: Comparator<Voice>) : Comparator<Voice> {
    override fun compare(a: Voice, b: Voice): Int {
        val previousCompare = previous.compare(a, b)
        // Consulted only on a tie; false sorts before true, so offline voices come first.
        return if (previousCompare != 0) previousCompare else compareValues(
            a.isNetworkConnectionRequired,
            b.isNetworkConnectionRequired
        )
    }
}
