package com.example.ai

import com.example.data.storage.UserPreferences

/** Production store backed by the free-quota methods of [UserPreferences]. */
class PrefsQuotaStore(private val prefs: UserPreferences) : QuotaStore {
    override suspend fun used(): Int = prefs.voiceFreeUsed()
    /**
     * A false result means no unit was taken, so no refund is owed.
     */
    override suspend fun tryReserve(limit: Int): Boolean = prefs.tryReserveFreeChat(limit)
    override suspend fun refund() { prefs.refundFreeChat() }
}
