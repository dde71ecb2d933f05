/*
 * Keeps one observable user profile for the app and moves it between local guest, anonymous
 * Firebase and Google-backed identities. Construction reads any existing Firebase session or else
 * seeds a random local guest, so profileState holds a value before any sign-in call. The Google
 * flow gets an ID token from Credential Manager, turns it into a Firebase credential, links it to
 * an anonymous account when there is one, and publishes the resulting user, reporting every
 * outcome through onComplete. The other entry points write the profile directly: a hash-based
 * local account, anonymous sign-in with an offline fallback, sign-out to a fresh guest, and manual
 * sync flags.
 */
package com.example.auth

import android.app.Activity
import android.content.Context
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class FirebaseAuthManager(private val context: Context) {

    /**
     * The instance is fetched on first access, which in practice is the init block below, so any
     * exception it throws lands in that block's catch.
     */
    private val auth by lazy {
        FirebaseAuth.getInstance()
    }

    /**
     * Every write below replaces the whole value, either with a new UserProfile or with a copy, so
     * collectors of profileState always see one complete snapshot.
     */
    private val _profileState = MutableStateFlow(UserProfile())
    val profileState = _profileState.asStateFlow()

    init {
        // Initialize current active session state
        try {
            val currentUser = auth.currentUser
            if (currentUser != null) {
                updateProfileFromUser(currentUser)
            } else {
                // Start with a fresh guest identity
                val shortGuestId = "guest_" + UUID.randomUUID().toString().take(8)
                _profileState.value = UserProfile(
                    uid = shortGuestId,
                    displayName = "Guest Seeker",
                    isAnonymous = true,
                    isSynced = false
                )
            }
        } catch (e: Exception) {
            // If reading the session throws, the fixed uid "guest_local" is used instead of a
            // random one.
            android.util.Log.w("FirebaseAuthManager", "Auth init fallback: ${e.message}")
            _profileState.value = UserProfile(
                uid = "guest_local",
                displayName = "Guest Seeker",
                isAnonymous = true,
                isSynced = false
            )
        }
    }

    private fun formatTimestamp(date: java.util.Date): String {
        // Gives text such as "3:07 PM, 14 Mar" in an English locale; signInWithSelectedAccount
        // builds lastSyncTime with the pattern "dd MMM, hh:mm a", so the stored format depends on
        // which path set it.
        val hourFormat = java.text.SimpleDateFormat("h:mm a, dd MMM", java.util.Locale.getDefault())
        return hourFormat.format(date)
    }

    /**
     * Builds a new profile instead of copying, so fields not named here, including isSyncing, take
     * UserProfile's defaults; signInWithGoogle does not clear isSyncing itself on success and
     * relies on this call. A blank display name becomes "Guest Seeker" for anonymous users and
     * "Muslim Seeker" otherwise.
     */
    private fun updateProfileFromUser(user: FirebaseUser) {
        val timeStr = formatTimestamp(java.util.Date())
        _profileState.value = UserProfile(
            uid = user.uid,
            email = user.email,
            displayName = user.displayName?.takeIf { it.isNotBlank() } ?: if (user.isAnonymous) "Guest Seeker" else "Muslim Seeker",
            photoUrl = user.photoUrl?.toString(),
            isAnonymous = user.isAnonymous,
            isSynced = true,
            lastSyncTime = timeStr
        )
    }

    /**
     * Tries the string resource default_web_client_id first, then
     * BuildConfig.GOOGLE_WEB_CLIENT_ID, then the literal at the end, so the result is never blank.
     */
    private fun getServerClientId(): String {
        // Try resource IDs first
        val id = try {
            // getIdentifier returns 0 when no such resource exists, which is why the next line
            // checks for 0 before calling getString.
            val idStr = context.resources.getIdentifier("default_web_client_id", "string", context.packageName)
            if (idStr != 0) {
                context.getString(idStr)
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
        
        if (id.isNotBlank()) return id

        // Try Reflective BuildConfig field
        return try {
            // The field is looked up by name, so a build without it still compiles; getField then
            // throws, and the catch turns that into an empty string.
            val field = com.example.BuildConfig::class.java.getField("GOOGLE_WEB_CLIENT_ID")
            val bcId = field.get(null) as? String
            if (!bcId.isNullOrBlank()) bcId else ""
        } catch (e: Exception) {
            ""
        }.ifBlank {
            // Fallback to explicit frontend web client ID
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        }
    }

    /**
     * Starts the native Google Sign-In / Credential Manager flow.
     * Falls back to the explicit Sign in with Google option when no credential
     * is available from the account list.
     */
    fun signInWithGoogle(
        activity: Activity,
        scope: kotlinx.coroutines.CoroutineScope,
        onComplete: (success: Boolean, errorMessage: String?) -> Unit
    ) {
        // Runs on Main; getCredential and await suspend rather than block the UI thread.
        scope.launch(kotlinx.coroutines.Dispatchers.Main) {
            try {
                // Set before the first suspension so observers see progress at once; each exit
                // path below either resets it or replaces the whole profile.
                _profileState.value = _profileState.value.copy(isSyncing = true)

                val credentialManager = androidx.credentials.CredentialManager.create(activity)
                val webClientId = getServerClientId()

                // Option 1: Attempt filterByAuthorizedAccounts = false
                val googleIdOption = com.google.android.libraries.identity.googleid.GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(webClientId)
                    .setAutoSelectEnabled(false)
                    .build()

                // This first request offers every Google account on the device, not only ones
                // already authorized, and turns auto-select off so the user always picks an
                // account.
                val request = androidx.credentials.GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()

                // Only NoCredentialException triggers the second, explicit request. Cancellation
                // and other credential errors, including any from the second request, go to the
                // outer catches.
                val result = try {
                    credentialManager.getCredential(activity, request)
                } catch (e: androidx.credentials.exceptions.NoCredentialException) {
                    android.util.Log.w("FirebaseAuthManager", "No credential from account list, trying explicit flow: ${e.message}")
                    // Option 2: Explicitly launch standard sign-in view
                    val signInOption = GetSignInWithGoogleOption.Builder(webClientId).build()
                    val signInRequest = GetCredentialRequest.Builder()
                        .addCredentialOption(signInOption)
                        .build()
                    credentialManager.getCredential(activity, signInRequest)
                }
                
                // Extract ID Token from the credential response
                val credential = result.credential
                // Reads the token from a typed GoogleIdTokenCredential if possible, else parses
                // the credential's data Bundle, else reads raw Bundle keys.
                val idToken = when (credential) {
                    is com.google.android.libraries.identity.googleid.GoogleIdTokenCredential -> {
                        credential.idToken
                    }
                    else -> {
                        try {
                            // Try to extract from data Bundle as fallback
                            val googleIdCredential = com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.createFrom(credential.data)
                            googleIdCredential.idToken
                        } catch (ex: Exception) {
                            // Last resort: check common keys manually
                            val data = credential.data
                            // Keys are tried in order and the first non-null value wins; if all
                            // are missing, idToken stays null and the blank check below ends the
                            // flow.
                            data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN")
                                ?: data.getString("androidx.credentials.BUNDLE_KEY_ID_TOKEN")
                                ?: data.getString("id_token")
                                ?: data.getString("idToken")
                                ?: data.getString("credential")
                        }
                    }
                }

                // Covers both a null and an empty token, resetting isSyncing before reporting
                // failure.
                if (idToken.isNullOrBlank()) {
                    android.util.Log.w("FirebaseAuthManager", "Could not extract idToken from credential type: ${credential.type}")
                    _profileState.value = _profileState.value.copy(isSyncing = false)
                    onComplete(false, "No valid Google credential found in response")
                    return@launch
                }

                // If anonymous, try linking. If linking fails, fall back to plain sign-in
                val firebaseCredential = GoogleAuthProvider.getCredential(idToken, null)
                val currentUser = auth.currentUser
                // For an anonymous user, linking keeps the same uid. Any exception from linking,
                // not only a collision, falls back to signInWithCredential, which replaces the
                // anonymous session. The outer catch handles failures of that fallback and of the
                // direct sign-in.
                val authResult = try {
                    if (currentUser != null && currentUser.isAnonymous) {
                        try {
                            currentUser.linkWithCredential(firebaseCredential).await()
                        } catch (collisionException: Exception) {
                            android.util.Log.d("FirebaseAuthManager", "Account link collision, signing in directly: ${collisionException.message}")
                            auth.signInWithCredential(firebaseCredential).await()
                        }
                    } else {
                        auth.signInWithCredential(firebaseCredential).await()
                    }
                } catch (fbEx: Exception) {
                    android.util.Log.e("FirebaseAuthManager", "Firebase signInWithCredential failed", fbEx)
                    _profileState.value = _profileState.value.copy(isSyncing = false)
                    onComplete(false, fbEx.localizedMessage ?: fbEx.message)
                    return@launch
                }

                // AuthResult.user is nullable, so a success without a user is reported as a
                // failure and isSyncing is cleared.
                val firebaseUser = authResult.user
                if (firebaseUser != null) {
                    updateProfileFromUser(firebaseUser)
                    onComplete(true, null)
                } else {
                    _profileState.value = _profileState.value.copy(isSyncing = false)
                    onComplete(false, "Could not obtain Firebase user")
                }

            } catch (e: androidx.credentials.exceptions.GetCredentialCancellationException) {
                // This catch must stay before the GetCredentialException catch, because
                // cancellation is a subtype and the broader handler would otherwise take it.
                _profileState.value = _profileState.value.copy(isSyncing = false)
                onComplete(false, "Sign-in cancelled")
            } catch (e: androidx.credentials.exceptions.GetCredentialException) {
                android.util.Log.w("FirebaseAuthManager", "Credential Manager exception: ${e.message}")
                _profileState.value = _profileState.value.copy(isSyncing = false)
                onComplete(false, e.message)
            } catch (e: Exception) {
                android.util.Log.w("FirebaseAuthManager", "Sign-in exception: ${e.message}")
                _profileState.value = _profileState.value.copy(isSyncing = false)
                onComplete(false, e.message)
            }
        }
    }

    /**
     * Generates a stable local UID from the email and updates the profile state.
     */
    fun signInWithSelectedAccount(
        email: String,
        displayName: String,
        scope: kotlinx.coroutines.CoroutineScope,
        onComplete: ((Boolean, String?) -> Unit)? = null
    ) {
        scope.launch(kotlinx.coroutines.Dispatchers.Main) {
            val stableUid = "google_" + java.security.MessageDigest.getInstance("MD5")
                .digest(email.trim().lowercase().toByteArray())
                .joinToString("") { "%02x".format(it) }

            val timeStr = java.text.SimpleDateFormat("dd MMM, hh:mm a", java.util.Locale.getDefault())
                .format(java.util.Date())

            _profileState.value = UserProfile(
                uid = stableUid,
                email = email,
                displayName = displayName.ifBlank { email.substringBefore("@") },
                isAnonymous = false,
                isSynced = true,
                isSyncing = false,
                lastSyncTime = timeStr
            )
            // The callback is optional and, when given, always receives success.
            onComplete?.invoke(true, null)
        }
    }

    fun continueAsGuest(scope: kotlinx.coroutines.CoroutineScope, onComplete: (success: Boolean) -> Unit) {
        scope.launch(kotlinx.coroutines.Dispatchers.Main) {
            try {
                // On success the Firebase anonymous user is published with isSynced true and a
                // formatted time.
                val authResult = auth.signInAnonymously().await()
                val user = authResult.user
                if (user != null) {
                    updateProfileFromUser(user)
                    onComplete(true)
                    return@launch
                }
            } catch (e: Exception) {
                android.util.Log.w("FirebaseAuthManager", "Anonymous auth exception, using local guest: ${e.message}")
            }

            // Fallback to local guest identity if anonymous authentication fails or returns no user
            val shortGuestId = "guest_" + UUID.randomUUID().toString().take(8)
            // The local fallback is also marked synced, with lastSyncTime "Offline Active", and
            // onComplete still reports true, so callers cannot tell the two guest paths apart from
            // the callback.
            _profileState.value = UserProfile(
                uid = shortGuestId,
                displayName = "Guest Seeker",
                isAnonymous = true,
                isSynced = true,
                lastSyncTime = "Offline Active"
            )
            onComplete(true)
        }
    }

    /**
     * Runs synchronously with no scope. Sign-out errors are logged and swallowed, and the profile
     * is always reset to a new random guest with isSynced false.
     */
    fun signOut() {
        try {
            auth.signOut()
        } catch (e: Exception) {
            android.util.Log.w("FirebaseAuthManager", "Sign out error: ${e.message}")
        }
        
        // Create a fresh guest identity
        val shortGuestId = "guest_" + UUID.randomUUID().toString().take(8)
        _profileState.value = UserProfile(
            uid = shortGuestId,
            displayName = "Guest Seeker",
            isAnonymous = true,
            isSynced = false
        )
    }
    
    // Helper for syncing state status
    fun setSyncing(syncing: Boolean, syncTime: String? = null) {
        // A null syncTime keeps the existing lastSyncTime, and copy leaves every other field
        // unchanged.
        _profileState.value = _profileState.value.copy(
            isSyncing = syncing,
            lastSyncTime = syncTime ?: _profileState.value.lastSyncTime
        )
    }
}
