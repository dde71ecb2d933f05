package com.example.audio

/** The app's sound effects. */
enum class SfxCue { START, POP, BACK, SWIPE, TAB, HEART_BREAK, TOGGLE_ON, TOGGLE_OFF }
