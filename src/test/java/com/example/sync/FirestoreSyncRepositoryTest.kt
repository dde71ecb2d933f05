/*
 * Exercises FirestoreSyncRepository end to end against FirebaseFirestore: a user document pushed
 * while offline and then online and pulled back, username claims and renames, and a shared voice
 * key read from a config document. The repository writes and the test reads the same documents
 * through its own db handle, so each check looks at what was actually stored as well as at what
 * the repository returns. Pushes succeed only after TestSupport.online has been called, and
 * syncState reports which of the two cases the last push hit.
 */
package com.example.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.TestSupport
import com.example.data.storage.LessonProgress
import com.example.data.sync.FirestoreSyncRepository
import com.example.data.sync.PullResult
import com.example.data.sync.SyncState
import com.example.data.sync.SyncedSettings
import com.example.data.sync.UserDocPayload
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirestoreSyncRepositoryTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val repo = FirestoreSyncRepository(app)
    /**
     * The test reads raw documents through this handle to see what the repository stored, apart
     * from what pullRemote decodes.
     */
    private val db = FirebaseFirestore.getInstance()

    /**
     * Only uid and progress vary between calls; every other field is fixed so that pulled values
     * can be compared with these literals (streak 3, textScale 1.2f, voice "Kore", voiceFreeUsed
     * 4, aiKey "own-key").
     */
    private fun payload(uid: String, progress: Map<String, LessonProgress>) = UserDocPayload(
        uid, 3, 10, 7, "2026-12-01", setOf("a"), setOf("a", "b"), progress, listOf("c|a|7|10|d|done|10|5"),
        "zaid", "z@example.org", "Zaid", null, "male",
        SyncedSettings("ur", "DARK", 1.2f, sound = false, haptics = true, music = true, autoplay = true, updatedAt = 99, voice = "Kore"),
        voiceFreeUsed = 4, aiKey = "own-key",
    )

    @Test fun aPushedDocumentPullsBackWithItsFields() = runBlocking {
        // No document exists for this uid yet, so the pull reports NotFound rather than an empty
        // Found.
        assertEquals(PullResult.NotFound, repo.pullRemote("u-push"))
        // Offline: nothing is written.
        assertFalse(repo.pushUserDoc(payload("u-push", emptyMap())).ok)
        // The failed push must also move the repository's state to OFFLINE.
        assertEquals(SyncState.OFFLINE, repo.syncState.value)

        TestSupport.online(app)
        assertTrue(repo.pushUserDoc(payload("u-push", mapOf("b" to LessonProgress("b", 2, 1, 1, 2, 50)))).ok)
        assertEquals(SyncState.SYNCED, repo.syncState.value)
        val remote = (repo.pullRemote("u-push") as PullResult.Found).data
        assertEquals(3, remote.streak)
        assertEquals(setOf("a", "b"), remote.startedLessons)
        assertEquals(2, remote.lessonProgress.getValue("b").questionIndex)
        // The stored value is read back through a float conversion, so a tolerance of 0.001 is
        // used instead of exact equality.
        assertEquals(1.2f, remote.settings!!.textScale, 0.001f)
        assertEquals("Kore", remote.settings!!.voice)
        assertEquals(4, remote.voiceFreeUsed)
        // The own key travels encrypted and comes back in the clear.
        assertFalse(db.collection("users").document("u-push").get().result.getString("aiKey")!!.contains("own-key"))
        assertEquals("own-key", remote.aiKey)
    }

    @Test fun usernamesAreClaimedRefusedAndFreedOnRename() = runBlocking {
        assertTrue(repo.claimUsername("u1", "Bilal", "b@x", "Bilal", "").isSuccess)
        assertEquals("Bilal", db.collection("users").document("u1").get().result.getString("username"))
        // Taken by another account, in any case.
        assertTrue(repo.claimUsername("u2", "bilal", "c@x", "C", "").isFailure)
        // A two-letter name is refused as well.
        assertTrue(repo.claimUsername("u2", "ab", "c@x", "C", "").isFailure)
        // A refused rename keeps the old name.
        assertTrue(repo.claimUsername("u2", "Caleb", "c@x", "C", "").isSuccess)
        assertTrue(repo.claimUsername("u2", "bilal", "c@x", "C", "", previousUsername = "Caleb").isFailure)
        // Usernames are reserved under their lowercase form, so "Caleb" is kept at
        // usernames/caleb, and that entry still points to u2 after the refused rename.
        assertEquals("u2", db.collection("usernames").document("caleb").get().result.getString("uid"))
        // A rename frees the old name for others.
        assertTrue(repo.claimUsername("u1", "Bilal_2", "b@x", "Bilal", "", previousUsername = "Bilal").isSuccess)
        assertFalse(db.collection("usernames").document("bilal").get().result.exists())
        assertTrue(repo.claimUsername("u2", "bilal", "c@x", "C", "", previousUsername = "Caleb").isSuccess)
    }

    @Test fun sharedVoiceKeyIsReadFromTheConfigDocument() = runBlocking {
        assertNull(repo.fetchSharedVoiceKey())
        db.collection("config").document("voice").set(mapOf("geminiKey" to "  shared  "))
        // The surrounding spaces in the stored value are trimmed before the key is returned.
        assertEquals("shared", repo.fetchSharedVoiceKey())
        db.collection("config").document("voice").delete()
        // Without this line, runBlocking would return the Task from delete(), and the test method
        // would no longer return void, which JUnit requires.
        Unit
    }
}
