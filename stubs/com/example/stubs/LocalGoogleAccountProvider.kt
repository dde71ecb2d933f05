// Stand-in for Google's sign-in provider behind androidx.credentials (a sign-in service, not rebuilt):
// it hands back a Google ID token credential for the local account that the start driver or a test
// sets, or NoCredentialException when there is none. The token is an unsigned JWT whose payload holds
// the account's stable id, email and name, which the Firebase Auth stand-in reads.
// androidx.credentials finds this class through the <service> meta-data in AndroidManifest.xml.
package com.example.stubs

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.concurrent.Executor
import org.json.JSONObject

class LocalGoogleAccountProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    data class Account(val email: String, val name: String)

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val signedIn = account
        executor.execute {
            if (signedIn == null) {
                callback.onError(NoCredentialException("No Google account on this device"))
            } else {
                val id = MessageDigest.getInstance("SHA-256").digest(signedIn.email.lowercase().toByteArray())
                    .take(10).joinToString("") { "%02x".format(it) }
                val payload = JSONObject().put("sub", id).put("email", signedIn.email).put("name", signedIn.name).toString()
                val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                val token = Base64.encodeToString("""{"alg":"none"}""".toByteArray(), flags) + "." +
                    Base64.encodeToString(payload.toByteArray(), flags) + "."
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(signedIn.email).setIdToken(token).setDisplayName(signedIn.name).build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Creating credentials is not supported")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    companion object {
        /** The Google account this device is signed in with; null = none. */
        @Volatile
        var account: Account? = null
    }
}

/** Names the provider in the manifest; never started. */
class LocalGoogleAccountService : Service() {
    override fun onBind(intent: Intent?) = null
}
