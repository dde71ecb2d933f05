package com.example.ai

/** Why a Live connection failed. */
enum class LiveFailure {
    /** API key rejected or permission denied. */
    KEY,
    /** Quota / rate limit hit. */
    QUOTA,
    /** Could not connect (DNS, timeout, connection errors). */
    NETWORK,
    /** Model unsupported, or any other failure. */
    UNAVAILABLE,
}
