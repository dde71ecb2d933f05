package com.example.audio

/** Per-ayah audio files: the Arabic recitation and the Urdu translation. */
object AyahAudioUrls {
    /** The audio host. The system property ayah.audio.base.url points it elsewhere (runs here: the local stand-in). */
    private val base: String
        get() = System.getProperty("ayah.audio.base.url") ?: "https://everyayah.com/data"

    // Files are named by surah and ayah, three digits each: 2:255 is 002255.mp3.
    private fun file(surah: Int, ayah: Int) = "%03d%03d.mp3".format(surah, ayah)

    fun recitation(surah: Int, ayah: Int): String = "$base/Alafasy_128kbps/${file(surah, ayah)}"

    fun urduTranslation(surah: Int, ayah: Int): String =
        "$base/translations/urdu_shamshad_ali_khan_46kbps/${file(surah, ayah)}"
}
