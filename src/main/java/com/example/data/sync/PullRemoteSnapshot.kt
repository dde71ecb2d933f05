package com.example.data.sync

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/** One-shot read of the `users/{uid}` profile snapshot. */
internal suspend fun pullRemoteSnapshot(db: FirebaseFirestore, uid: String): DocumentSnapshot =
    db.collection("users").document(uid).get().await()
