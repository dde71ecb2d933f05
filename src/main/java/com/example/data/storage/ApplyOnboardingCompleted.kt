/*
 * Records the onboarding-completed flag without touching the settings-updated timestamp.
 */
package com.example.data.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyOnboardingCompleted(prefs: MutablePreferences, completed: Boolean) {
    prefs[UserPreferences.KEY_ONBOARDING_COMPLETED] = completed
}
