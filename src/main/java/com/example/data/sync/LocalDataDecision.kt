/*
 * Result of ProgressOwnership.decide: merge local progress into the signed-in account, or discard
 * it.
 */
package com.example.data.sync

enum class LocalDataDecision {
    KEEP_AND_MERGE,
    DISCARD_LOCAL
}
