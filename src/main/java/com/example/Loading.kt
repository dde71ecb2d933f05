/*
 * Covers the whole screen with the theme's background colour and centres a primary-coloured
 * spinner on it, so nothing underneath shows while it is drawn.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** The full-screen overlay shown until startup is ready. */
@Composable
fun Loading() {
    // The "loading" test tag lets UI tests find this overlay.
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).testTag("loading"),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}
