package com.example.data.sync

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/**
 * Transactionally maps [trimmed] to [uid] in the global `usernames` collection and upserts the public
 * `users/{uid}` profile. [previous] (when non-blank and different) releases the previously-owned handle.
 * The conflict check and the release of the old handle happen inside the same transaction.
 */
internal suspend fun claimUsernameTransaction(
    db: FirebaseFirestore,
    normalized: String,
    uid: String,
    trimmed: String,
    email: String,
    displayName: String,
    photoUrl: String?,
    previous: String,
): Void? = db.runTransaction { transaction ->
    val targetUsernameDoc = db.collection("usernames").document(normalized)
    val existing = transaction.get(targetUsernameDoc)
    val existingOwner = existing.getString("uid")
    // Every read comes before the first write, as a transaction requires.
    val oldOwner = if (previous.isNotBlank() && previous != normalized) {
        transaction.get(db.collection("usernames").document(previous)).getString("uid")
    } else null
    // A document without a uid field, or one already owned by uid, counts as free and is
    // overwritten.
    if (existing.exists() && existingOwner != null && existingOwner != uid) {
        // Throwing aborts the transaction, so none of the writes below are committed.
        throw IllegalStateException("Username '@$trimmed' is already taken. Please choose another.")
    }

    transaction.set(
        targetUsernameDoc,
        hashMapOf(
            "uid" to uid,
            "username" to trimmed,
            "normalizedUsername" to normalized,
            "claimedAt" to System.currentTimeMillis()
        ),
        SetOptions.merge()
    )

    val userDocMap = hashMapOf<String, Any?>(
        "uid" to uid,
        "email" to email,
        "googleDisplayName" to displayName,
        "username" to trimmed,
        "authProvider" to "google.com",
        "lastLoginTimestamp" to System.currentTimeMillis()
    )
    // A null or blank photoUrl is omitted, so merge keeps any stored value.
    if (!photoUrl.isNullOrBlank()) userDocMap["photoUrl"] = photoUrl
    transaction.set(
        db.collection("users").document(uid),
        userDocMap,
        SetOptions.merge()
    )

    // Compared with normalized, so previous must be a normalized document id.
    if (previous.isNotBlank() && previous != normalized) {
        val oldDoc = db.collection("usernames").document(previous)
        // Deleted only when owned by uid, so another account's handle is never released.
        if (oldOwner == uid) {
            transaction.delete(oldDoc)
        }
    }
    null
}.await()
