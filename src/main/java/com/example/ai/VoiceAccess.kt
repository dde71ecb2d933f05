package com.example.ai

/** What the gate decided. */
sealed interface VoiceAccess {
    /** Metered via the shared app key. Must be [Free.commit]ed once Gemini answers. */
    class Free(val key: String, private val quota: VoiceQuota) : VoiceAccess {
        /**
         * Set by commit or by the first refund; after that refund never touches the quota, so one
         * turn gives back at most one question.
         */
        private var settled = false

        /** A real response arrived — keep the free question spent. */
        fun commit() {
            // Any later refund call is then a no-op.
            settled = true
        }

        /** No real response (failed before Gemini answered) — give the question back, once. */
        suspend fun refund() {
            if (!settled) {
                settled = true
                quota.refund()
            }
        }
    }

    /** The user's own key. */
    data class OwnKey(val key: String) : VoiceAccess

    /** The user has to sign in before going on. */
    data object SignInRequired : VoiceAccess

    /** No key anywhere. */
    data object NoKey : VoiceAccess

    /** The free quota of [limit] turns is used up. */
    data class Exhausted(val limit: Int) : VoiceAccess
}
