package com.example.auth

/** The signed-in identity as the app shows it; a guest is anonymous or a local guest_ identity. */
data class UserProfile(
    val uid: String = "",
    val email: String? = null,
    val displayName: String = "",
    val photoUrl: String? = null,
    val isAnonymous: Boolean = true,
    val isSynced: Boolean = false,
    val isSyncing: Boolean = false,
    val lastSyncTime: String = "",
) {
    val isAuthenticated: Boolean get() = uid.isNotBlank()
    val isGuest: Boolean get() = isAnonymous || uid.startsWith("guest_")
}
