/*
 * Draws a full-width white button with near-black text that shows a sign-in label in the given
 * language and passes each tap straight to onClick.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.design.languageFont

@Composable
fun GoogleSignInButton(language: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF1F1F1F)),
    ) {
        // The label is picked here instead of through tr, but by the same rule: any language other
        // than ur or hi reads English, and the font follows the language.
        Text(
            text = when (language) {
                "ur" -> "گوگل کے ساتھ سائن ان کریں"
                "hi" -> "Google से साइन इन करें"
                else -> "Sign in with Google"
            },
            fontFamily = languageFont(language),
            fontWeight = FontWeight.SemiBold,
        )
    }
}
