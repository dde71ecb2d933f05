/*
 * Shows a modal dialog where the user edits a username, checks its format locally and passes the
 * trimmed value to onSave together with a completion callback. Three remembered states drive the
 * dialog: typing filters characters and clears the error, and Save sets isChecking until the
 * caller invokes the callback. While isChecking is true, outside taps and Back are ignored and
 * both buttons are disabled. An error string returned through the callback replaces the hint text
 * below the field, and the dialog never closes itself after a save.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.PrimaryGreen
import com.example.ui.theme.WrongRed

@Composable
fun UsernameSelectionDialog(
    initialUsername: String,
    onDismiss: () -> Unit,
    onSave: (String, (Boolean, String?) -> Unit) -> Unit
) {
    // remember has no key, so initialUsername is read only on first composition and later changes
    // to that parameter are ignored while the dialog stays composed.
    var username by remember { mutableStateOf(initialUsername) }
    var isChecking by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition; "ab_" passes with 3 characters, while "ab" or a
    // 21-character name fails. Typed input is already filtered, so the character check mainly
    // matters for an initialUsername that was never filtered.
    val isValidFormat = username.trim().length in 3..20 && username.trim().all { it.isLetterOrDigit() || it == '_' }

    // Dismiss requests from outside taps or Back are dropped while a save is pending, so the
    // callback always finds the dialog still open.
    AlertDialog(
        onDismissRequest = { if (!isChecking) onDismiss() },
        title = {
            Text(
                text = "Set Your Username",
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().tapClickSound(LocalQuizSounds.current),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "This unique handle is displayed on leaderboards and in-game statistics.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Filtering on every edit means pasting "a b!c" stores "abc". Clearing
                // errorMessage takes the field out of error state and brings the hint text back.
                OutlinedTextField(
                    value = username,
                    onValueChange = { 
                        // Allow only alphanumeric and underscore
                        username = it.filter { c -> c.isLetterOrDigit() || c == '_' }
                        errorMessage = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Username") },
                    isError = errorMessage != null,
                    prefix = { Text("@") },
                    shape = RoundedCornerShape(12.dp)
                )
                Spacer(modifier = Modifier.height(6.dp))
                
                // Show error state
                if (errorMessage != null) {
                    // The error row takes the hint's place, so the space below the field holds one
                    // line at a time.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp), tint = WrongRed)
                        Spacer(modifier = Modifier.width(4.dp))
                        // errorMessage is a delegated property, so Kotlin cannot smart-cast it to
                        // non-null inside this branch; the elvis keeps the call compiling.
                        Text(errorMessage ?: "", color = WrongRed, style = MaterialTheme.typography.bodySmall)
                    }
                } else {
                    Text(
                        text = "3–20 characters • Letters, numbers, and _ only",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val sanitized = username.trim()
                    if (isValidFormat && !isChecking) {
                        // Setting isChecking before calling onSave disables the button and also
                        // trips the !isChecking guard, which blocks a second submission from a
                        // quick double tap.
                        isChecking = true
                        errorMessage = null
                        // The callback clears isChecking whatever the outcome, and only a non-null
                        // error changes what is shown. If the caller never invokes it, the dialog
                        // stays locked with the spinner showing.
                        onSave(sanitized) { isSuccess, error ->
                            isChecking = false
                            if (error != null) {
                                errorMessage = error
                            }
                        }
                    }
                },
                enabled = isValidFormat && !isChecking,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryGreen)
            ) {
                // While a save is pending, the spinner sits before the label inside the button so
                // the button keeps its place in the layout.
                if (isChecking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text("Save", color = Color.White, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                enabled = !isChecking
            ) {
                Text("Cancel")
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = MaterialTheme.colorScheme.surface
    )
}
