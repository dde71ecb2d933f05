package com.example.ai

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Gates VOICE turns sent on the built-in key; a personal key always passes. The count of turns used
 * lives in a [QuotaStore].
 *
 * [begin] and [refund] share one mutex so a reservation and its refund never interleave.
 */
class VoiceQuota(
    private val store: QuotaStore,
    val limit: Int = VoiceKeys.FREE_CHAT_LIMIT,
    private val builtInKey: () -> String? = VoiceKeys::builtIn,
) {
    private val mutex = Mutex()

    /** Turns left on the built-in key, clamped to 0..[limit]. */
    suspend fun remaining(): Int =
        (limit - store.used()).coerceIn(0, limit)

    /**
     * Order matters: sign-in is checked before the personal key, and a slot is reserved only once
     * a built-in key exists, so NoKey uses no turn.
     */
    suspend fun begin(userKey: String?, signedIn: Boolean = VoiceKeys.googleSignedIn): VoiceAccess =
        mutex.withLock {
            when {
                !signedIn -> VoiceAccess.SignInRequired
                // A blank personal key falls through to the built-in key; a non-blank one is
                // passed on trimmed.
                !userKey.isNullOrBlank() -> VoiceAccess.OwnKey(userKey.trim())
                else -> {
                    val builtIn = builtInKey()
                    when {
                        builtIn == null -> VoiceAccess.NoKey
                        store.tryReserve(limit) -> VoiceAccess.Free(builtIn, this)
                        else -> VoiceAccess.Exhausted(limit)
                    }
                }
            }
        }

    internal suspend fun refund() {
        mutex.withLock { store.refund() }
    }
}
