// Stand-in for Firebase Auth (a sign-in service, not rebuilt): users live in this process. A Google
// credential carries the ID token that the local sign-in provider (com.example.stubs) issues; its
// payload gives the account's id, email and name. An anonymous user linked to a Google account keeps
// its uid; a Google account already linked elsewhere refuses the link, as the real service does.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.json.JSONObject

open class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken.orEmpty())
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUser internal constructor(
    val uid: String,
    var email: String? = null,
    var displayName: String? = null,
    var photoUrl: Uri? = null,
    var isAnonymous: Boolean = true,
) {
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = FirebaseAuth.getInstance().link(this, credential)
}

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    // Google account id -> uid of the user it signs in.
    private val linkedAccounts = mutableMapOf<String, String>()

    @Synchronized
    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(uid = UUID.randomUUID().toString().replace("-", "").take(28))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    @Synchronized
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val account = decode(credential) ?: return Tasks.forException(IllegalArgumentException("The supplied auth credential is malformed"))
        val user = FirebaseUser(uid = linkedAccounts.getOrPut(account.getString("sub")) { account.getString("sub") }, isAnonymous = false)
        fill(user, account)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    @Synchronized
    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> {
        val account = decode(credential) ?: return Tasks.forException(IllegalArgumentException("The supplied auth credential is malformed"))
        if (linkedAccounts.containsKey(account.getString("sub"))) {
            return Tasks.forException(IllegalStateException("This credential is already associated with a different user account."))
        }
        linkedAccounts[account.getString("sub")] = user.uid
        user.isAnonymous = false
        fill(user, account)
        return Tasks.forResult(AuthResult(user))
    }

    @Synchronized
    fun signOut() {
        currentUser = null
    }

    private fun fill(user: FirebaseUser, account: JSONObject) {
        user.email = account.optString("email").ifBlank { null }
        user.displayName = account.optString("name").ifBlank { null }
        user.photoUrl = account.optString("picture").ifBlank { null }?.let(Uri::parse)
    }

    // The token is a JWT; its middle part is the base64url JSON payload.
    private fun decode(credential: AuthCredential): JSONObject? = try {
        val payload = credential.idToken.split(".")[1]
        JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))).takeIf { it.has("sub") }
    } catch (e: Exception) {
        null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
