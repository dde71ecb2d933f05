package com.example.ai

/** Result of checking an API key. */
sealed interface KeyCheck {
    /** The key was accepted. */
    data object Valid : KeyCheck

    /** The key was rejected. */
    data object Rejected : KeyCheck

    /** The service could not be reached. */
    data class Unreachable(val message: String) : KeyCheck
}
