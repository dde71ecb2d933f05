package com.example.data.sync

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Writes [data] to the user's cloud `history` collection.
 *
 * The document id is derived from `"{fields[1]}_{ts}"`.
 */
internal suspend fun writeLegacyHistoryEntry(
    db: FirebaseFirestore,
    payload: UserDocPayload,
    fields: List<String>,
    ts: Long,
    data: HashMap<String, Any>,
): Void? = db.collection("users")
    .document(payload.uid)
    .collection("history")
    .document("${fields[1]}_$ts")
    .set(data)
    .await()
