/*
 * Keeps one user's account in sync with Cloud Firestore: it pushes the user document, can mirror
 * quiz history into a `history` subcollection, reserves usernames, pulls the document back into
 * RemoteUserData and reads a shared voice key. The Firestore handle is resolved once at
 * construction and may be null, in which case each public Firestore method returns early with its
 * own fallback value. Push outcomes are published through three StateFlows (state, message, last
 * sync time); the pull, username and key methods leave them untouched. pushUserDoc steps through
 * DocLevel values on permission denial and, at the LEGACY level, calls writeLegacyHistory,
 * returning a watermark timestamp the caller passes back on the next push.
 */
package com.example.data.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.example.data.storage.LessonProgress
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The cloud home for every account: one document per user in `users`.
 *
 * A second push path feeds the legacy per user `history` subcollection.
 */
class FirestoreSyncRepository(
    private val context: Context
) {
    /**
     * getInstance can throw when Firebase is not initialised, so failure is logged and turned into
     * a null handle instead of a crash in the constructor.
     */
    private val firestore: FirebaseFirestore? = try {
        FirebaseFirestore.getInstance()
    } catch (e: Exception) {
        Log.w("FirestoreSyncRepository", "Firestore not available: ${e.message}")
        null
    }

    /**
     * Starts as SYNCED before any push; only pushUserDoc and markSynced change these three flows.
     */
    private val _syncState = MutableStateFlow(SyncState.SYNCED)
    val syncState = _syncState.asStateFlow()

    private val _syncMessage = MutableStateFlow("")
    val syncMessage = _syncMessage.asStateFlow()

    /**
     * Placeholder shown until a push succeeds and replaces it with an "h:mm a, dd MMM" time.
     */
    private val _lastSyncTime = MutableStateFlow("Just now")
    val lastSyncTime = _lastSyncTime.asStateFlow()

    /**
     * Requires only the INTERNET capability, not VALIDATED, so it can report true where
     * hasInternet reports false; a missing service, network or capability set gives false.
     */
    private fun isOnline(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) { false }
    }

    /** Validated connectivity: the radio can be "connected" through a captive portal. */
    fun hasInternet(): Boolean = try {
        // Both INTERNET and VALIDATED must be present; a null manager, no active network or any
        // exception yields false.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        caps != null &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (e: Exception) { false }

    /**
     * Push the whole account document (set + merge), stepping down through the
     * doc levels while the cloud rules deny the write.
     */
    suspend fun pushUserDoc(payload: UserDocPayload, legacyHistorySince: Long = 0L): PushResult {
        // A blank uid or absent Firestore fails without touching the flows; only the no-network
        // case publishes OFFLINE.
        if (payload.uid.isBlank()) return PushResult(false)
        val db = firestore ?: return PushResult(false)
        if (!hasInternet()) {
            _syncState.value = SyncState.OFFLINE
            _syncMessage.value = "No internet connection"
            return PushResult(false)
        }
        _syncState.value = SyncState.SYNCING

        // One timestamp is shared by every level attempt, so each map carries the same time.
        val now = System.currentTimeMillis()
        val doc = db.collection("users").document(payload.uid)
        // Levels are tried in declaration order, and the loop moves on only when a write fails
        // with PERMISSION_DENIED; any other error, including the timeout, ends the push. If the
        // first level is denied and the next succeeds, the result is ok with rulesOutdated set.
        for (level in DocLevel.values()) {
            try {
                val map = payload.toFirestoreMap(now, level)
                // Merge keeps remote fields that this level's map does not contain.
                kotlinx.coroutines.withTimeout(PUSH_TIMEOUT_MS) { doc.set(map, SetOptions.merge()).await() }
                // Only a FULL write counts as a complete sync; any other accepted level reports
                // outdated rules.
                if (level == DocLevel.FULL) {
                    markSynced()
                    return PushResult(true)
                }
                // At LEGACY the history is mirrored and the watermark may advance; other reduced
                // levels hand the caller's watermark back unchanged.
                val newSince = if (level == DocLevel.LEGACY) {
                    writeLegacyHistory(db, payload, legacyHistorySince)
                } else {
                    legacyHistorySince
                }
                _syncState.value = SyncState.RULES_OUTDATED
                _syncMessage.value = "Cloud rules are older than the app: deploy firestore.rules to sync everything"
                _lastSyncTime.value = java.text.SimpleDateFormat("h:mm a, dd MMM", java.util.Locale.getDefault()).format(java.util.Date())
                return PushResult(true, rulesOutdated = true, legacyHistoryTs = newSince)
            } catch (e: Exception) {
                // Denial is recognised only through a FirebaseFirestoreException code; every other
                // exception type counts as not denied.
                val denied = (e as? FirebaseFirestoreException)?.code ==
                    FirebaseFirestoreException.Code.PERMISSION_DENIED
                Log.w("SyncLog", "Push ($level) failed: ${e::class.java.simpleName} ${e.message}")
                if (!denied) {
                    // Connectivity is checked again so a dropped network shows OFFLINE while other
                    // failures show ERROR.
                    _syncState.value = if (hasInternet()) SyncState.ERROR else SyncState.OFFLINE
                    _syncMessage.value = e.message ?: "Could not reach the cloud"
                    return PushResult(false)
                }
            }
        }
        // Every doc level was rejected by the rules.
        _syncState.value = SyncState.ERROR
        _syncMessage.value = "The cloud rejected the data"
        return PushResult(false)
    }

    /**
     * Called only after a FULL write succeeds.
     */
    private fun markSynced() {
        _syncState.value = SyncState.SYNCED
        _syncMessage.value = ""
        _lastSyncTime.value = SimpleDateFormat("h:mm a, dd MMM", Locale.getDefault()).format(Date())
    }

    /**
     * Mirrors history entries newer than [legacyHistorySince] into the legacy
     * `history` subcollection; returns the newest timestamp written.
     */
    private suspend fun writeLegacyHistory(
        db: FirebaseFirestore,
        payload: UserDocPayload,
        legacyHistorySince: Long
    ): Long {
        // Watermark returned as is when nothing new is written.
        var newestTs = legacyHistorySince
        // Entries are "|"-separated with the timestamp at index 7, the same layout legacyHistory
        // builds. Entries with no numeric timestamp, at or before the watermark, or with "failed"
        // at index 5 are dropped. With watermark 400, "Math|m1|8|10|d|done|10|500" is kept and one
        // ending in 300 is not.
        val newEntries = payload.history.mapNotNull { entry ->
            val parts = entry.split("|")
            val ts = parts.getOrNull(7)?.toLongOrNull() ?: return@mapNotNull null
            if (ts <= legacyHistorySince || parts.getOrNull(5) == "failed" || parts.size < 5) return@mapNotNull null
            Triple(ts, parts, entry)
        }.sortedBy { it.first }.take(25)
        for ((ts, parts, _) in newEntries) {
            // A non-numeric total skips just this entry and the loop continues.
            val total = parts[3].toLongOrNull() ?: continue
            val data = hashMapOf<String, Any>(
                "categoryName" to parts[0],
                "lessonId" to parts[1],
                "score" to (parts[2].toLongOrNull() ?: 0L),
                "total" to total,
                "dateString" to parts[4],
                "timestamp" to ts
            )
            try {
                kotlinx.coroutines.withTimeout(PUSH_TIMEOUT_MS) {
                    db.collection("users").document(payload.uid)
                        .collection("history")
                        .document("${parts[1]}_$ts").set(data).await()
                }
                // Because entries are ascending, this equals the entry's timestamp after each
                // success.
                newestTs = maxOf(newestTs, ts)
            } catch (e: Exception) {
                Log.w("SyncLog", "legacy history write failed: ${e.message}")
                // The watermark stays before the failed entry, so the next push writes it again.
                break
            }
        }
        return newestTs
    }

    /**
     * ok means some level was written; legacyHistoryTs is only set on a reduced-level success, so
     * a FULL success or any failure leaves it 0.
     */
    data class PushResult(
        val ok: Boolean,
        val rulesOutdated: Boolean = false,
        val legacyHistoryTs: Long = 0L
    )

    /**
     * The name is trimmed and lowercased, and anything outside 3 to 20 characters is unavailable.
     * A reservation in `usernames` counts as free when absent, when it has no uid, or when its uid
     * is currentUid.
     */
    suspend fun isUsernameAvailable(username: String, currentUid: String): Boolean {
        val trimmed = username.trim().lowercase()
        if (trimmed.length < 3 || trimmed.length > 20) return false
        val db = firestore ?: return true
        // Primary check: the usernames collection
        try {
            // Any read error here falls through to the users-collection query below.
            val usernameDoc = db.collection("usernames").document(trimmed).get().await()
            if (usernameDoc.exists()) {
                val existingUid = usernameDoc.getString("uid")
                if (existingUid != null && existingUid != currentUid) {
                    return false
                }
                return true
            }
            return true
        } catch (e: Exception) {
            Log.w("FirestoreSyncRepository", "isUsernameAvailable error, checking users collection: ${e.message}")
        }

        // Fallback: look the name up in the users collection
        try {
            // This query matches the trimmed name as typed, not lowercased; it is available when
            // nothing matches or the match is the caller's own document.
            val query = db.collection("users")
                .whereEqualTo("username", username.trim())
                .limit(1)
                .get().await()
            if (query.isEmpty) return true
            return query.documents.first().id == currentUid
        } catch (e: Exception) {
            Log.w("FirestoreSyncRepository", "Fallback username check: ${e.message}")
        }
        return true
    }

    /**
     * Reserves the username in the `usernames` collection, releasing the previous one.
     * Also updates the users document.
     */
    suspend fun claimUsername(
        uid: String,
        username: String,
        email: String,
        displayName: String,
        photoUrl: String,
        previousUsername: String = ""
    ): Result<Unit> {
        // The trimmed form keeps its casing for display, while the lowercased form is the
        // reservation id, so "Alice" and "alice" claim the same document.
        val trimmed = username.trim()
        val normalized = trimmed.lowercase()
        val db = firestore ?: return Result.failure(Exception("Cloud Firestore is not reachable"))

        // Length is checked after the Firestore check, so a missing Firestore is reported first.
        if (trimmed.length !in 3..20) {
            return Result.failure(Exception("Username must be 3 to 20 characters"))
        }

        val previous = previousUsername.trim().lowercase()

        try {
            // All steps share one 15 s timeout and run as separate calls, not a transaction or
            // batch.
            kotlinx.coroutines.withTimeout(PUSH_TIMEOUT_MS) {
                // Check current owner of the new username
                val newDoc = db.collection("usernames").document(normalized).get().await()
                if (newDoc.exists()) {
                    val owner = newDoc.getString("uid")
                    if (owner != null && owner != uid) {
                        // Thrown inside the timeout block, caught below, and returned as a failure
                        // carrying this message.
                        throw Exception("This username is already taken")
                    }
                }

                if (previous.isNotEmpty() && previous != normalized) {
                    // Renaming: release the old reservation if it belongs to this user, only once the new
                    // name is known to be free, so a refused rename keeps the old one.
                    val oldDoc = db.collection("usernames").document(previous).get().await()
                    // Deleted only when its uid is this user's, so another account's reservation
                    // is never removed.
                    if (oldDoc.exists() && oldDoc.getString("uid") == uid) {
                        db.collection("usernames").document(previous).delete().await()
                    }
                }

                // Write the reservation first, then the profile.
                val mapping = hashMapOf<String, Any>(
                    "uid" to uid,
                    "username" to trimmed,
                    "email" to email,
                    "googleDisplayName" to displayName,
                    "photoUrl" to photoUrl,
                    "updatedAt" to System.currentTimeMillis()
                )
                // Plain set without merge replaces the whole reservation document.
                db.collection("usernames").document(normalized).set(mapping).await()

                val userUpdate = hashMapOf<String, Any>(
                    "username" to trimmed,
                    "updatedAt" to System.currentTimeMillis()
                )
                // Merge so only username and updatedAt change on the profile.
                db.collection("users").document(uid).set(userUpdate, SetOptions.merge()).await()
            }
            return Result.success(Unit)
        } catch (e: Exception) {
            Log.e("FirestoreSyncRepository", "claimUsername failed: ${e.message}")
            // The cause's message is preferred, then the exception's own, then a fixed text.
            return Result.failure(Exception(e.cause?.message ?: e.message ?: "Could not claim the username"))
        }
    }

    /**
     * Reads users/uid with the timeout; a missing document gives NotFound, and malformed fields
     * fall back to defaults instead of failing the pull.
     */
    suspend fun pullRemote(uid: String): PullResult {
        val db = firestore ?: return PullResult.Error("Cloud Firestore is not reachable")
        if (uid.isBlank()) return PullResult.Error("No account")
        return try {
            val doc: DocumentSnapshot = kotlinx.coroutines.withTimeout(PUSH_TIMEOUT_MS) {
                db.collection("users").document(uid).get().await()
            }
            if (!doc.exists()) return PullResult.NotFound

            // Each value must itself be a map or it is skipped; numbers are read through Number
            // because Firestore may return Long or Double, and gaps default, e.g. heartsRemaining
            // 1 and maxHearts 3.
            val progressMap = doc.get("lessonProgress") as? Map<*, *>
            val lessonProgress = mutableMapOf<String, LessonProgress>()
            progressMap?.forEach { (key, raw) ->
                val m = raw as? Map<*, *> ?: return@forEach
                val lessonId = key?.toString() ?: return@forEach
                lessonProgress[lessonId] = LessonProgress(
                    lessonId = lessonId,
                    questionIndex = (m["questionIndex"] as? Number)?.toInt() ?: 0,
                    score = (m["score"] as? Number)?.toInt() ?: 0,
                    heartsRemaining = (m["heartsRemaining"] as? Number)?.toInt() ?: 1,
                    maxHearts = (m["maxHearts"] as? Number)?.toInt() ?: 3,
                    updatedAt = (m["updatedAt"] as? Number)?.toLong() ?: 0L
                )
            }
            // Only an absent history field triggers the subcollection read; a field of another
            // type gives an empty list.
            var history = (doc.get("history") as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()
            if (doc.get("history") == null) {
                history = legacyHistory(db, uid)
            }

            @Suppress("UNCHECKED_CAST")
            val s = doc.get("settings") as? Map<String, Any?>
            // Missing fields default, e.g. streak 1, counters 0, strings empty.
            val remote = RemoteUserData(
                streak = doc.getLong("streak")?.toInt() ?: 1,
                totalAnswered = doc.getLong("totalAnswered")?.toInt() ?: 0,
                totalCorrect = doc.getLong("totalCorrect")?.toInt() ?: 0,
                lastPlayedDate = doc.getString("lastPlayedDate") ?: "",
                completedLessons = (doc.get("completedLessons") as? List<*>)?.mapNotNull { it?.toString() }?.toSet() ?: emptySet(),
                startedLessons = (doc.get("startedLessons") as? List<*>)?.mapNotNull { it?.toString() }?.toSet() ?: emptySet(),
                username = doc.getString("username") ?: "",
                email = doc.getString("email") ?: "",
                googleDisplayName = doc.getString("googleDisplayName") ?: "",
                photoUrl = doc.getString("photoUrl"),
                lessonProgress = lessonProgress,
                history = history,
                gender = doc.getString("gender") ?: "",
                settings = s?.let {
                    // Absent settings leave settings null; a partial map fills the gaps, e.g.
                    // language "en" and theme "SYSTEM".
                    SyncedSettings(
                        language = it["language"] as? String ?: "en",
                        theme = it["theme"] as? String ?: "SYSTEM",
                        textScale = (it["textScale"] as? Number)?.toFloat() ?: 1f,
                        sound = it["sound"] as? Boolean ?: true,
                        haptics = it["haptics"] as? Boolean ?: true,
                        music = it["music"] as? Boolean ?: true,
                        autoplay = it["autoplay"] as? Boolean ?: false,
                        updatedAt = (it["updatedAt"] as? Number)?.toLong() ?: 0L,
                        voice = it["voice"] as? String ?: ""
                    )
                },
                schemaVersion = doc.getLong("v")?.toInt() ?: 0,
                voiceFreeUsed = doc.getLong("voiceFreeUsed")?.toInt() ?: 0,
                aiKey = com.example.data.sync.KeyVault.decrypt(uid, doc.getString("aiKey")).orEmpty()
            )
            PullResult.Found(remote)
        } catch (e: Exception) {
            Log.w("FirestoreSyncRepository", "Pull failed: ${e.message}")
            PullResult.Error(e.message ?: "unreadable")
        }
    }

    /**
     * Fetches the shared voice key from the `config/voice` document. Returns
     * null when the field is missing or blank, or when the read fails.
     */
    suspend fun fetchSharedVoiceKey(): String? {
        // No Firestore handle means no key.
        val db = firestore ?: return null
        return try {
            val doc = kotlinx.coroutines.withTimeout(PUSH_TIMEOUT_MS) {
                db.collection("config").document("voice").get().await()
            }
            // The value is trimmed, and a blank result becomes null.
            val k = doc.getString("geminiKey")?.trim().orEmpty()
            if (k.isBlank()) null else k
        } catch (e: Exception) {
            // Only the exception class is logged, not its message.
            Log.w("SyncLog", "Shared voice key not available: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Reads the newest 100 entries by timestamp and rebuilds 8-field strings with "done" at index
     * 5 and total repeated at index 6. A document with categoryName "Math", lessonId "m1", score
     * 8, total 10, dateString "d" and timestamp 500 becomes "Math|m1|8|10|d|done|10|500".
     * Documents lacking category, lesson, score or total are dropped, and any error yields an
     * empty list.
     */
    private suspend fun legacyHistory(db: FirebaseFirestore, uid: String): List<String> = try {
        db.collection("users").document(uid).collection("history")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(100).get().await().documents.mapNotNull { d ->
                val cat = d.getString("categoryName") ?: return@mapNotNull null
                val lesson = d.getString("lessonId") ?: return@mapNotNull null
                val score = d.getLong("score") ?: return@mapNotNull null
                val total = d.getLong("total") ?: return@mapNotNull null
                val date = d.getString("dateString") ?: ""
                val ts = d.getLong("timestamp") ?: 0L
                "$cat|$lesson|$score|$total|$date|done|$total|$ts"
            }
    } catch (e: Exception) {
        emptyList()
    }

    private companion object {
        const val TAG = "SyncLog"
        /**
         * Limit for each wrapped Firestore operation; claimUsername applies it once to its whole
         * sequence.
         */
        const val PUSH_TIMEOUT_MS = 15_000L
        const val SCHEMA_VERSION = 2
    }
}
