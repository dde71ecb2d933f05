package com.example.ai

/** Persistence seam for the free quota. */
interface QuotaStore {
    /** Free units used so far. */
    suspend fun used(): Int
    /** Tries to reserve one unit under [limit]; true when reserved. */
    suspend fun tryReserve(limit: Int): Boolean
    /** Returns one reserved unit. */
    suspend fun refund()
}
