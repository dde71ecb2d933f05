/*
 * Turns a sign-in error string into a message for the user through substring checks tried in
 * order; the first match wins.
 */
package com.example.auth

import android.content.Context

object AppSignature {
    /** A sign-in error as the user reads it. */
    fun describeSignInFailure(context: Context, error: String?): String = when {
        // A null or blank error gets a generic retry message.
        error.isNullOrBlank() -> "Google sign-in failed. Please try again."
        // Only these two checks ignore case.
        error.contains("No Google account", ignoreCase = true) || error.contains("no credential", ignoreCase = true) ->
            "No Google account is available on this device. Add one and try again."
        error.contains("DEVELOPER_ERROR") || error.contains("10:") ->
            "Google sign-in is not configured for this build of ${context.packageName} (check its signing certificate)."
        else -> "Google sign-in failed: $error"
    }
}
