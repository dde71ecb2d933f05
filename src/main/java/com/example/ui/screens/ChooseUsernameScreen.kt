/*
 * Shows a screen where a Google-signed-in user picks a unique handle for leaderboards, with
 * headings, label and buttons in Urdu, Hindi or English chosen by a language code. One composable
 * keeps four pieces of remembered state: the input text, a checking flag, an error message and a
 * success flag. On every recomposition it derives a trimmed name and a format check from that
 * state. Submitting from the keyboard's Done action or from the confirm button sets the checking
 * flag and passes the name to onConfirmUsername with a completion callback, and that callback
 * clears the flag and records success or an error. Those four values then decide the field's error
 * styling, the status row and whether the confirm button is enabled, while Cancel just forwards to
 * onCancel.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.CorrectGreen
import com.example.ui.theme.EmeraldDark
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.JameelNooriNastaliqFamily
import com.example.ui.theme.NotoSansDevanagariFamily
import com.example.ui.theme.PlusJakartaSansFamily
import com.example.ui.theme.PrimaryGreen
import com.example.ui.theme.WrongRed

/**
 * onConfirmUsername receives the candidate name and a callback taking a success flag and an
 * optional error text; the screen never submits again while isChecking is true, so if the callback
 * is never invoked the spinner keeps running and both submit paths stay blocked until the screen
 * leaves composition.
 */
@Composable
fun ChooseUsernameScreen(
    googleDisplayName: String,
    googleEmail: String,
    photoUrl: String?,
    currentLanguage: String,
    onConfirmUsername: (String, (Boolean, String?) -> Unit) -> Unit,
    onCancel: () -> Unit
) {
    // Pre-fill default username from email prefix
    val defaultUsername = googleEmail.substringBefore("@")
        .filter { it.isLetterOrDigit() || it == '_' }
        .take(16)
        .let { if (it.length >= 3) it else "" }

    var usernameInput by remember { mutableStateOf(defaultUsername) }
    // True from the moment a submission starts until its callback runs; it hides the other status
    // messages behind the spinner and disables the confirm button.
    var isChecking by remember { mutableStateOf(false) }
    // Non-null puts the field in its error style and fills the status row; it is cleared on every
    // edit and at the start of every submission.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Set only by a successful callback and reset on every edit, so the success message disappears
    // as soon as the user types again.
    var isSuccess by remember { mutableStateOf(false) }

    val coroutineScope = rememberCoroutineScope()
    // The codes are compared exactly, so any other value, including a region-tagged one such as
    // "ur-PK", falls back to the English texts.
    val isUrdu = currentLanguage == "ur"
    val isHindi = currentLanguage == "hi"
    
    // Only the localized texts use this family; the Google name, email and status messages keep
    // the theme's default font.
    val langFont = when {
        isUrdu -> JameelNooriNastaliqFamily
        isHindi -> NotoSansDevanagariFamily
        else -> PlusJakartaSansFamily
    }

    val trimmedUsername = usernameInput.trim()
    // The name must be 3 to 20 characters of letters, digits or underscore; isLetterOrDigit also
    // accepts non-ASCII letters and digits, so a name in Urdu script can pass. For example "ab"
    // fails on length, "a_b" passes, and 21 characters keep the button disabled because the input
    // field itself does not cap the length.
    val isUsernameFormatValid = trimmedUsername.length in 3..20 && trimmedUsername.all { it.isLetterOrDigit() || it == '_' }

    // The Surface paints the theme background, and the Box on top fades from a faint primary green
    // at the top into that same background.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            PrimaryGreen.copy(alpha = 0.08f),
                            MaterialTheme.colorScheme.background
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // Vertical scrolling keeps the whole form reachable when it is taller than the screen,
            // and the content is centred horizontally with padding on all sides.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 36.dp)
                    .widthIn(max = 480.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Logo / Icon Badge
                Box(
                    modifier = Modifier
                        .size(68.dp)
                        .clip(CircleShape)
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(PrimaryGreen, EmeraldDark)
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The star badge is only decoration and does nothing when tapped.
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = "Emblem",
                        modifier = Modifier.size(36.dp),
                        tint = GoldAccent
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Main Header Title
                Text(
                    text = when {
                        // Each localized text uses the same order of checks, Urdu before Hindi
                        // before English; since both flags compare the same code, at most one of
                        // them can be true.
                        isUrdu -> "اپنا منفرد یوزرنیم منتخب کریں"
                        isHindi -> "अपना अनूठा उपयोगकर्ता नाम चुनें"
                        else -> "Choose Your Username"
                    },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    fontFamily = langFont,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall
                )

                Spacer(Modifier.height(6.dp))

                // Description Subtext
                Text(
                    text = when {
                        isUrdu -> "یہ نام لیڈر بورڈ اور آپ کے ریکارڈ میں نظر آئے گا۔ یہ گوگل کے نام سے الگ ہے۔"
                        isHindi -> "यह नाम लीडरबोर्ड पर दिखेगा। यह आपके Google नाम से अलग है।"
                        else -> "This handle will appear on leaderboards and quiz stats. It is distinct from your Google profile name."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = langFont,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.bodyMedium
                )

                Spacer(Modifier.height(24.dp))

                // Display Linked Google Identity Card
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                    ),
                    border = CardDefaults.outlinedCardBorder()
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Google Profile Picture or fallback letter
                        if (!photoUrl.isNullOrBlank()) {
                            // A non-blank photoUrl is loaded through Coil and cropped into a
                            // bordered circle; a null or blank URL shows the letter avatar
                            // instead.
                            AsyncImage(
                                model = photoUrl,
                                contentDescription = "Google Avatar",
                                modifier = Modifier
                                    .size(52.dp)
                                    .clip(CircleShape)
                                    .border(2.dp, PrimaryGreen, CircleShape),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(52.dp)
                                    .clip(CircleShape)
                                    .background(PrimaryGreen.copy(alpha = 0.2f))
                                    .border(2.dp, PrimaryGreen, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // Shows the first character of the display name in upper case,
                                // e.g. "sam" gives "S"; an empty name gives an empty string, so
                                // the circle is left blank.
                                Text(
                                    text = googleDisplayName.take(1).uppercase(),
                                    color = PrimaryGreen,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 22.sp
                                )
                            }
                        }

                        Spacer(Modifier.width(14.dp))

                        Column(modifier = Modifier.weight(1f)) {
                            // A blank display name is shown as "Google User", and the email line
                            // below appears only when the email is not blank.
                            Text(
                                text = googleDisplayName.ifBlank { "Google User" },
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            if (googleEmail.isNotBlank()) {
                                Text(
                                    text = googleEmail,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            Spacer(Modifier.height(2.dp))
                            // This label is fixed text and does not depend on any state of the
                            // form.
                            Text(
                                text = "✓ Google Account Connected",
                                color = CorrectGreen,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }

                // The field below keeps only letters, digits and underscores from each edit, so
                // pasting "my name!" leaves "myname". Every edit also clears errorMessage and
                // isSuccess, so feedback from an earlier submission never stays next to text it
                // was not about.
                Spacer(Modifier.height(24.dp))

                // Interactive Validation Input Form
                OutlinedTextField(
                    value = usernameInput,
                    onValueChange = { newVal ->
                        // Allow alphanumeric and underscores only
                        usernameInput = newVal.filter { it.isLetterOrDigit() || it == '_' }
                        errorMessage = null
                        isSuccess = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("username_input"),
                    label = {
                        Text(
                            text = when {
                                // The label is localized, but the "@" prefix shown inside the
                                // field is only decoration and is not part of the submitted value.
                                isUrdu -> "منفرد یوزرنیم"
                                isHindi -> "उपयोगकर्ता नाम"
                                else -> "Unique Username"
                            },
                            fontFamily = langFont
                        )
                    },
                    prefix = { Text("@") },
                    isError = errorMessage != null,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (isUsernameFormatValid && !isChecking) {
                                // The keyboard's Done action runs the same submission as the
                                // confirm button and uses the same guard, so pressing Done during
                                // a check does nothing.
                                isChecking = true
                                errorMessage = null
                                // Only the trimmed value is sent, and the callback clears
                                // isChecking before choosing a branch, so both outcomes end the
                                // spinner.
                                onConfirmUsername(trimmedUsername) { success, err ->
                                    isChecking = false
                                    if (success) {
                                        isSuccess = true
                                    } else {
                                        // A failure without a message falls back to this text,
                                        // which differs from the fallback used by the button path.
                                        errorMessage = err ?: "Username is taken or unavailable"
                                    }
                                }
                            }
                        }
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = PrimaryGreen,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline
                    )
                )

                Spacer(Modifier.height(8.dp))

                // Status indicator row below the input field
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The row shows at most one state, in this priority: checking, then error,
                    // then success, then the format hint. Because a submission clears errorMessage
                    // and an edit clears both flags, the spinner always takes the place of older
                    // feedback.
                    if (isChecking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = PrimaryGreen,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(6.dp))
                        // This status text and the success and hint texts below are in English
                        // whatever language is selected.
                        Text(
                            text = "Checking Firebase availability...",
                            color = PrimaryGreen,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else if (errorMessage != null) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = WrongRed
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = errorMessage ?: "",
                            color = WrongRed,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else if (isSuccess) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = CorrectGreen
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = "Username available and registered!",
                            color = CorrectGreen,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else {
                        // The hint states the same rule that isUsernameFormatValid enforces, so
                        // the button is disabled exactly when the text breaks it.
                        Text(
                            text = "3–20 characters • Letters, numbers, and _ only",
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                Spacer(Modifier.height(28.dp))

                // Confirm Submission Button
                Button(
                    onClick = {
                        if (isUsernameFormatValid && !isChecking) {
                            // The guard repeats the button's enabled condition, so a click that
                            // arrives while a check is running cannot start a second one.
                            isChecking = true
                            errorMessage = null
                            onConfirmUsername(trimmedUsername) { success, err ->
                                isChecking = false
                                if (success) {
                                    isSuccess = true
                                } else {
                                    // Fallback for a failure that reports no message; the wording
                                    // differs from the one used by the keyboard path.
                                    errorMessage = err ?: "Username is already taken. Please choose another."
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .testTag("confirm_username_button"),
                    enabled = isUsernameFormatValid && !isChecking,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryGreen)
                ) {
                    // While checking, the button shows a white spinner in front of its label and
                    // is also disabled by its enabled condition.
                    if (isChecking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    Text(
                        text = when {
                            isUrdu -> "تصدیق کریں اور شروع کریں"
                            isHindi -> "पुष्टि करें और शुरू करें"
                            else -> "Confirm & Enter Quiz"
                        },
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = langFont
                    )
                }

                Spacer(Modifier.height(12.dp))

                // Cancel / switch account button
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("cancel_username_button"),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text(
                        text = when {
                            isUrdu -> "منسوخ کریں"
                            isHindi -> "रद्द करें"
                            else -> "Cancel / Sign in as different account"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontFamily = langFont
                    )
                }
            }
        }
    }
}
