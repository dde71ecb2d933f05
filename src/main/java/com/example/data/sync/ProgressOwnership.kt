package com.example.data.sync

/**
 * Decides whether local progress is merged into the signed-in account or discarded.
 * An owner uid must match the signed-in uid; without one, the local username must be
 * blank or match the remote username (trimmed, case-insensitive).
 */
object ProgressOwnership {

    fun decide(
        ownerUid: String,
        localUsername: String,
        signedInUid: String,
        remoteUsername: String,
    ): LocalDataDecision = when {
        // A non-blank owner uid decides alone; usernames are then ignored.
        ownerUid.isNotBlank() -> if (ownerUid == signedInUid) {
            LocalDataDecision.KEEP_AND_MERGE
        } else {
            LocalDataDecision.DISCARD_LOCAL
        }
        // With no owner uid and no local username, local data is always kept.
        localUsername.isBlank() -> LocalDataDecision.KEEP_AND_MERGE
        localUsername.trim().equals(remoteUsername.trim(), ignoreCase = true) ->
            LocalDataDecision.KEEP_AND_MERGE
        else -> LocalDataDecision.DISCARD_LOCAL
    }
}
