package com.example.ui.components

/** Localised status line for the orb in English, Urdu or Hindi. */
fun scholarStatusLine(
    state: LiveOrbState,
    step: Int,
    language: String,
    hearing: Boolean = false,
): String {
    // Looping lists cycle with the step; the others stop at their last line.
    fun pick(en: List<String>, ur: List<String>, hi: List<String>, loop: Boolean): String {
        // Any code other than "ur" or "hi" falls back to English.
        val lines = when (language) {
            "ur" -> ur
            "hi" -> hi
            else -> en
        }
        // step must be non-negative: a negative step makes either index negative. For example,
        // THINKING at step 6 clamps to index 3, and SPEAKING at step 3 loops to index 1.
        return lines[if (loop) step % lines.size else step.coerceAtMost(lines.lastIndex)]
    }

    // The hearing flag matters only while LISTENING, and it overrides the cycling listening lines.
    if (hearing && state == LiveOrbState.LISTENING) {
        return when (language) {
            "ur" -> "آپ کو سن رہا ہوں..."
            "hi" -> "आपको सुन रहा हूँ..."
            else -> "I'm hearing you..."
        }
    }
    return when (state) {
        // This list does not loop, so it stays on "Preparing the answer..." once reached.
        LiveOrbState.THINKING -> pick(
            listOf(
                "Thinking...",
                "Finding authentic sources...",
                "Checking Quran & Hadith...",
                "Preparing the answer...",
            ),
            listOf(
                "سوچ رہا ہوں...",
                "مستند حوالے تلاش کر رہا ہوں...",
                "قرآن و حدیث دیکھ رہا ہوں...",
                "جواب تیار کر رہا ہوں...",
            ),
            listOf(
                "सोच रहा हूँ...",
                "प्रामाणिक स्रोत खोज रहा हूँ...",
                "क़ुरआन और हदीस देख रहा हूँ...",
                "उत्तर तैयार कर रहा हूँ...",
            ),
            false,
        )
        LiveOrbState.SPEAKING -> pick(
            listOf("Scholar is speaking...", "Sharing the answer..."),
            listOf("اسکالر بیان فرما رہے ہیں...", "جواب سنا رہے ہیں..."),
            listOf("विद्वान व्याख्या कर रहे हैं...", "उत्तर सुना रहे हैं..."),
            true,
        )
        LiveOrbState.LISTENING -> pick(
            listOf("Listening to you...", "Ask anything about this question..."),
            listOf("آپ کو سن رہا ہوں...", "اس سوال کے بارے میں کچھ بھی پوچھیں..."),
            listOf("आपको सुन रहा हूँ...", "इस सवाल के बारे में कुछ भी पूछें..."),
            true,
        )
        LiveOrbState.PAUSED -> pick(
            listOf("Voice paused"),
            listOf("آواز معطل ہے"),
            listOf("वॉयस रुकी हुई है"),
            false,
        )
    }
}
