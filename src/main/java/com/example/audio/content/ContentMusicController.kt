package com.example.audio.content

import com.example.ai.VoiceConfig

object ContentMusicController {
    /** The scholar voice that speech, the greeting and Live use from now on. */
    fun setVoice(voice: String) {
        VoiceConfig.voice = voice
    }
}
