package com.example.data.sync

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts an AI API key for storage and decrypts it again.
 *
 * This is obfuscation rather than strong protection: the key derivation lives in
 * the app, so anyone who has the app and the uid can derive the key.
 *
 * Scheme: AES-256-GCM with a key derived as SHA-256(PEPPER + uid), with the uid as
 * AAD, so a blob is useless without its owner's uid. Stored as
 * `v1:<base64(iv + ciphertext + tag)>`.
 */
object KeyVault {

    // Old blobs no longer decrypt if this changes.
    private const val PEPPER = "IslamicQuiz.aiKey.v1|"
    private const val PREFIX = "v1:"
    private const val GCM_IV_LEN = 12
    private const val GCM_TAG_BITS = 128

    private val random = SecureRandom()

    /**
     * SHA-256 gives 32 bytes, so this is an AES-256 key; the same uid always yields the same key.
     */
    private fun secret(uid: String): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((PEPPER + uid).toByteArray(Charsets.UTF_8))
        return SecretKeySpec(digest, "AES")
    }

    /** Encrypts [plain] bound to [uid]. */
    fun encrypt(uid: String, plain: String): String {
        // Fresh random IV each call: one uid's blobs share a key, and GCM must never reuse an IV
        // under it.
        val iv = ByteArray(GCM_IV_LEN).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret(uid), GCMParameterSpec(GCM_TAG_BITS, iv))
        // Bind the uid as AAD so a blob can't be replayed under another account's key.
        cipher.updateAAD(uid.toByteArray(Charsets.UTF_8))
        // Output is ciphertext then the 16-byte tag; a 10-byte key gives a 38-byte blob with the
        // IV.
        val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return PREFIX + Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    /**
     * Returns the plaintext key, or null if [stored] is blank / not a v1 blob /
     * can't be decrypted for [uid].
     */
    fun decrypt(uid: String, stored: String?): String? {
        if (stored.isNullOrBlank() || !stored.startsWith(PREFIX)) return null
        return try {
            val blob = Base64.decode(stored.removePrefix(PREFIX), Base64.NO_WRAP)
            // Needs at least the IV plus the GCM tag.
            if (blob.size <= GCM_IV_LEN + GCM_TAG_BITS / 8) return null
            val iv = blob.copyOfRange(0, GCM_IV_LEN)
            val sealed = blob.copyOfRange(GCM_IV_LEN, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secret(uid), GCMParameterSpec(GCM_TAG_BITS, iv))
            // The AAD must match encryption byte for byte, or doFinal throws.
            cipher.updateAAD(uid.toByteArray(Charsets.UTF_8))
            String(cipher.doFinal(sealed), Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }
}
