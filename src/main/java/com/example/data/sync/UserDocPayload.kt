/*
 * Turns one user's synced progress, profile and settings into Firestore field maps, and computes a
 * content fingerprint from the same fields. toFirestoreMap builds the document for a chosen
 * DocLevel. At LEGACY, toLegacyMap calls toFirestoreMap back at V2 and keeps only the original
 * schema's keys, so the inner call must never receive LEGACY or the two would recurse endlessly.
 * fingerprint reads the fields directly and only hashes the AI key, so it never reaches KeyVault.
 */
package com.example.data.sync

import com.example.data.storage.LessonProgress
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Sets are sorted whenever they are output, so their iteration order changes neither the written
 * lists nor the fingerprint; for example, completedLessons {"l2","l1"} is written as ["l1","l2"].
 */
data class UserDocPayload(
    val uid: String,
    val streak: Int,
    val totalAnswered: Int,
    val totalCorrect: Int,
    val lastPlayedDate: String,
    val completedLessons: Set<String>,
    val startedLessons: Set<String>,
    val lessonProgress: Map<String, LessonProgress>,
    val history: List<String>,
    val username: String,
    val email: String,
    val displayName: String,
    val photoUrl: String?,
    val gender: String,
    val settings: SyncedSettings,
    val voiceFreeUsed: Int = 0,
    /** AI Coach key in plain text; empty means no key. */
    val aiKey: String = ""
) {
    /**
     * Converts this payload to a Firestore-ready map.
     * LIST fields (completedLessons, startedLessons, history) are stored as List<String>.
     * TIMESTAMP field lastSyncTimestamp uses the provided epoch milliseconds.
     * LEGACY level is delegated to [toLegacyMap].
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun toFirestoreMap(
        timestamp: Long = System.currentTimeMillis(),
        level: DocLevel = DocLevel.FULL
    ): Map<String, Any> {
        // This check must come first, because LEGACY has no shape of its own and is produced by
        // filtering the V2 output.
        if (level == DocLevel.LEGACY) return toLegacyMap(timestamp)
        // The version key "v" is written at every level, but toLegacyMap's key filter drops it.
        val map = mutableMapOf<String, Any>(
            "uid" to uid,
            "v" to 2,
            "streak" to streak,
            "totalAnswered" to totalAnswered,
            "totalCorrect" to totalCorrect,
            "lastPlayedDate" to lastPlayedDate,
            "completedLessons" to completedLessons.sorted(), // Convert Set<String> to List<String>
            "startedLessons" to startedLessons.sorted() // Convert Set<String> to List<String>
        )

        // Per-lesson resume checkpoints (id -> field map for a Firestore map).
        map["lessonProgress"] = lessonProgress.mapValues { (_, p) ->
            mapOf(
                "questionIndex" to p.questionIndex,
                "score" to p.score,
                "heartsRemaining" to p.heartsRemaining,
                "maxHearts" to p.maxHearts,
                "updatedAt" to p.updatedAt
            )
        }

        // Activity feed, capped at 100 entries.
        map["history"] = history.take(100)
        map["gender"] = gender
        map["voiceFreeUsed"] = voiceFreeUsed

        map["settings"] = mutableMapOf<String, Any>(
            "language" to settings.language,
            "theme" to settings.theme,
            "textScale" to settings.textScale.toDouble(),
            "sound" to settings.sound,
            "haptics" to settings.haptics,
            "music" to settings.music,
            "autoplay" to settings.autoplay,
            "updatedAt" to settings.updatedAt
        ).also { s ->
            if (level == DocLevel.FULL) s["voice"] = settings.voice
        }
        // The timestamp comes from the caller, so toLegacyMap can pass its own value through
        // unchanged.
        map["lastSyncTimestamp"] = timestamp

        // AI key, encrypted for this uid; a blank key is written as "".
        if (level == DocLevel.FULL) {
            // This is the only KeyVault.encrypt call in the payload, so the declared crypto
            // exceptions can come from it only at FULL with a non-blank key. A whitespace-only key
            // counts as blank.
            map["aiKey"] = if (aiKey.isBlank()) "" else KeyVault.encrypt(uid, aiKey)
        }

        // Each profile field is added only when non-blank, so an empty value leaves its key out of
        // the map entirely.
        if (username.isNotBlank()) map["username"] = username
        if (email.isNotBlank()) map["email"] = email
        if (displayName.isNotBlank()) map["googleDisplayName"] = displayName
        if (photoUrl != null && photoUrl.isNotBlank()) map["photoUrl"] = photoUrl

        return map
    }

    // LEGACY shape: the V2 map restricted to the original schema's fields.
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * LEGACY keeps the uid, counters, lesson lists, lessonProgress, lastSyncTimestamp and any
     * profile keys present. It drops v, history, gender, voiceFreeUsed and settings.
     */
    fun toLegacyMap(timestamp: Long = System.currentTimeMillis()): Map<String, Any> =
        toFirestoreMap(timestamp, DocLevel.V2).filterKeys {
            it in setOf(
                "uid", "streak", "totalAnswered", "totalCorrect", "lastPlayedDate",
                "completedLessons", "startedLessons", "lessonProgress", "lastSyncTimestamp",
                "username", "email", "googleDisplayName", "photoUrl"
            )
        }

    /** SHA-1 hex digest of a canonical text form of all fields; the AI key enters only as its SHA-256. */
    fun fingerprint(): String {
        // Fields are joined with '|' and letter tags; for example, uid "u1", streak 3, 10 answered
        // and 7 correct start the text as "u1|3|10|7".
        val canonical = buildString {
            append(uid).append('|').append(streak).append('|').append(totalAnswered).append('|').append(totalCorrect)
            append('|').append(lastPlayedDate)
            append("|C").append(completedLessons.sorted().joinToString(","))
            append("|S").append(startedLessons.sorted().joinToString(","))
            // Entries are ordered by map key, but each entry prints the lessonId taken from its
            // value.
            append("|P").append(
                lessonProgress.toSortedMap().values.joinToString(";") {
                    "${it.lessonId}:${it.questionIndex}:${it.score}:${it.heartsRemaining}:${it.maxHearts}"
                }
            )
            // History is hashed in its stored order and in full, without the 100-entry cap that
            // toFirestoreMap applies.
            append("|H").append(history.joinToString(";;;"))
            append("|U").append(username).append('|').append(email).append('|').append(displayName)
            append('|').append(photoUrl ?: "").append('|').append(gender).append('|').append(voiceFreeUsed)
            // Settings values are appended one after another with no separators between them.
            append("|T").append(settings.language).append(settings.theme)
                .append(settings.textScale).append(settings.sound).append(settings.haptics)
            append(settings.music).append(settings.autoplay).append(settings.updatedAt)
                .append(settings.voice)
            // Only the SHA-256 hex of a non-blank key goes in, so the plain key never appears in
            // the text, yet changing the key still changes the fingerprint.
            append("|K").append(if (aiKey.isBlank()) "" else sha256(aiKey))
        }
        val digest = MessageDigest.getInstance("SHA-1").digest(canonical.toByteArray(Charsets.UTF_8))
        // Each of the 20 SHA-1 bytes becomes two lowercase hex digits, giving 40 characters. %02x
        // prints bytes unsigned, so -1 becomes "ff".
        return digest.joinToString("") { String.format("%02x", it) }
    }

    /**
     * Replaces the generated toString, so printing a payload shows only the uid and not the email,
     * key or progress.
     */
    override fun toString(): String = "UserDocPayload(uid=$uid, ...)"
}

/**
 * Uses the same hex encoding as fingerprint, so the 32-byte digest gives 64 characters.
 */
private fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
