package com.example.audio

/** Where an ayah's playback is: nothing, fetching, the Arabic recitation, or its translation. */
enum class AyahPlaybackState { IDLE, LOADING, RECITING, TRANSLATION }
