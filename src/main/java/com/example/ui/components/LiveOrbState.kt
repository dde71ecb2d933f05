package com.example.ui.components

/** What the scholar's orb shows. */
enum class LiveOrbState { LISTENING, THINKING, SPEAKING, PAUSED }
