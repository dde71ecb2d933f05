package com.example.ai

/** A parsed, typed message from the Live socket. */
sealed interface LiveEvent {
    /**
     * Once this arrives LiveClient marks itself ready; sends fail until then, and again after each
     * reconnect until it repeats.
     */
    data object SetupComplete : LiveEvent
    /** Audio from the model as raw [pcm] bytes. */
    class Audio(val pcm: ByteArray) : LiveEvent
    /** The model's output was interrupted. */
    data object Interrupted : LiveEvent
    data object TurnComplete : LiveEvent
    /** Text of what the user said. */
    class UserText(val text: String) : LiveEvent
    /** Text of what the model said. */
    class ModelText(val text: String) : LiveEvent
    /** Server is about to drop the connection; reconnect soon. */
    data object GoAway : LiveEvent
}
