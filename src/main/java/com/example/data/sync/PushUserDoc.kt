package com.example.data.sync

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/**
 * Writes [data] to [doc] using `SetOptions.mergeFields` scoped to the keys of [data] only, so fields
 * not present in [data] are left untouched server-side.
 */
internal suspend fun pushUserDoc(
    doc: DocumentReference,
    data: Map<String, Any>,
): Void? = doc.set(data, SetOptions.mergeFields(data.keys.toList())).await()
