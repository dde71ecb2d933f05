// Stand-in for Firebase App (not served here): a default app made on demand, whose application id
// is this app's package name. Only the members the app calls.
package com.google.firebase

import android.content.Context

class FirebaseOptions(val applicationId: String)

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private var default: FirebaseApp? = null

        @JvmStatic
        fun getInstance(): FirebaseApp =
            default ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? =
            default ?: FirebaseApp(FirebaseOptions(context.packageName)).also { default = it }
    }
}
