package com.example.data.sync

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/** Reads the shared voice key document (`config/voice`), the one FirestoreSyncRepository.fetchSharedVoiceKey reads. */
internal suspend fun fetchSharedVoiceKey(db: FirebaseFirestore): DocumentSnapshot =
    db.collection("config").document("voice").get().await()
