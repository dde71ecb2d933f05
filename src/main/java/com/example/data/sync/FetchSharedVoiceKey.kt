package com.example.data.sync

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/** Reads the shared AI config document (`config/ai`). */
internal suspend fun fetchSharedVoiceKey(db: FirebaseFirestore): DocumentSnapshot =
    db.collection("config").document("ai").get().await()
