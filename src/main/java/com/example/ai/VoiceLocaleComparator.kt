package com.example.ai

import android.speech.tts.Voice
import java.util.Locale

// Voices whose country matches the locale sort first.
private class VoiceLocaleComparator(private val locale: Locale) : Comparator<Voice> {
    /**
     * Operands are swapped because false sorts before true, so matching voices come first.
     */
    override fun compare(a: Voice, b: Voice): Int =
        compareValues(
            b.locale.country == locale.country,
            a.locale.country == locale.country
        )
}
