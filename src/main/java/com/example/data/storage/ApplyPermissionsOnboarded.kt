/*
 * Sets the permissions-onboarded flag and leaves the settings-updated timestamp unchanged.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyPermissionsOnboarded(prefs: MutablePreferences, done: Boolean) {
    prefs[UserPreferences.KEY_PERMISSIONS_ONBOARDED] = done
}
