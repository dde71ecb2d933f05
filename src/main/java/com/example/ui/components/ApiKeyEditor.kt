/*
 * Renders a block where the user pastes a Gemini API key, has it checked, and then saves or
 * removes it, with every visible string picked by tr from the language code. ApiKeyEditor keeps
 * its own field text, busy flag and status message. The caller owns storage through the onSave and
 * onRemove suspend callbacks, and reports through hasKey whether a key already exists. Saving runs
 * in a coroutine tied to the composition: the field value goes to VoiceKeyCheck.validate, only a
 * Valid result reaches onSave, and the field is then cleared. The onDark flag swaps text colours
 * for dark backgrounds.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ai.KeyCheck
import com.example.ai.VoiceKeyCheck
import com.example.ai.VoiceKeys
import com.example.ui.design.languageFont
import kotlinx.coroutines.launch

// Picks the text for the UI language; English is the fallback.
private fun tr(lang: String, en: String, ur: String, hi: String): String =
    when (lang) {
        "ur" -> ur
        "hi" -> hi
        else -> en
    }

/**
 * A bring-your-own-key editor: a short plain-language reason, a
 * button to the key page, a masked field with Save / Remove.
 */
@Composable
fun ApiKeyEditor(
    language: String,
    hasKey: Boolean,
    onSave: suspend (String) -> Unit,
    onRemove: suspend () -> Unit,
    modifier: Modifier = Modifier,
    onDark: Boolean = false,
) {
    // Used only to start the browser intent for the key page.
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the editor leaves the composition, so a check
    // that is still running is dropped along with its state updates.
    val scope = rememberCoroutineScope()
    // These values use remember, not rememberSaveable, so the typed key, busy flag and message
    // reset whenever the composition is recreated.
    var text by remember { mutableStateOf("") }
    // True while a save check is running. It disables the Save button and shows the spinner, so a
    // second tap cannot start a parallel check.
    var busy by remember { mutableStateOf(false) }
    // Null hides the status line. Editing the field or removing the key resets it to null.
    var message by remember { mutableStateOf<String?>(null) }
    // Chooses the red or green colour of the status line and is set together with message in every
    // save branch.
    var isError by remember { mutableStateOf(false) }

    // fg colours the field text and sub the explanation. On dark backgrounds sub is white at 70%
    // alpha; otherwise both come from the Material theme.
    val fg = if (onDark) Color.White else MaterialTheme.colorScheme.onSurface
    val sub = if (onDark) Color.White.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSurfaceVariant

    // The test tags on this column and its controls give UI tests stable handles.
    Column(
        modifier = modifier.fillMaxWidth().testTag("api_key_editor"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Urdu text is larger and taller: 16sp on a 28sp line, against 13sp on 19sp for the other
        // languages.
        Text(
            tr(
                language,
                "Your own free Gemini key gives unlimited voice chats. No billing or Google Cloud sign-up needed, just a Google account.",
                "اپنی مفت Gemini کلید سے لامحدود وائس چیٹ ملتی ہے۔ بلنگ یا Google Cloud کی ضرورت نہیں، صرف گوگل اکاؤنٹ کافی ہے۔",
                "अपनी मुफ़्त Gemini कुंजी से असीमित वॉयस चैट मिलती है। बिलिंग या Google Cloud की ज़रूरत नहीं, बस Google खाता काफ़ी है।",
            ),
            color = sub,
            fontSize = if (language == "ur") 16.sp else 13.sp,
            fontFamily = languageFont(language),
            lineHeight = if (language == "ur") 28.sp else 19.sp,
        )

        // Open Google AI Studio to get a key
        Row(
            modifier = Modifier
                .testTag("get_api_key_button")
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f))
                .clickable {
                    // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is not
                    // an Activity, which LocalContext does not guarantee.
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://aistudio.google.com/apikey")
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the key page address in all three languages, so the user can type it in if the
            // tap does not open a browser.
            Text(
                tr(
                    language,
                    "Get a free key  (aistudio.google.com/apikey)",
                    "مفت کلید حاصل کریں  (aistudio.google.com/apikey)",
                    "मुफ़्त कुंजी पाएँ  (aistudio.google.com/apikey)",
                ),
                color = if (onDark) Color(0xFF7DD3C0) else MaterialTheme.colorScheme.primary,
                fontSize = if (language == "ur") 16.sp else 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = languageFont(language),
            )
        }

        // The transformation masks the key on screen, and the Password keyboard type asks the
        // keyboard not to suggest or learn what is typed.
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                message = null
            },
            label = {
                Text(
                    tr(
                        language,
                        "Paste your Gemini API key",
                        "اپنی Gemini API کلید پیسٹ کریں",
                        "अपनी Gemini API कुंजी पेस्ट करें",
                    )
                )
            },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().testTag("api_key_field"),
            shape = RoundedCornerShape(14.dp),
            textStyle = TextStyle(color = fg),
        )

        // The status line appears only after a save attempt and disappears again as soon as the
        // field is edited.
        message?.let {
            Text(
                text = it,
                color = Color(if (isError) 0xFFEF4444 else 0xFF16A06B),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = languageFont(language),
            )
        }

        // Holds Save, plus Remove when a key exists.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Save needs the text to pass VoiceKeys.looksLikeKey and no check in progress. When
            // either fails, the button is drawn at 35% primary alpha and ignores taps.
            val canSave = VoiceKeys.looksLikeKey(text) && !busy
            Row(
                modifier = Modifier
                    .testTag("save_api_key_button")
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (canSave) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primary.copy(alpha = 0.35f))
                    .clickable(enabled = canSave) {
                        // The check and the save run off the click handler because validate and
                        // onSave are suspend calls.
                        scope.launch {
                            // Set before validation so the button locks and the spinner shows for
                            // the whole round trip.
                            busy = true
                            // The value checked is the one saved, even if the field is edited
                            // while the check runs.
                            val candidate = text
                            // Each of the three results sets both isError and message, so the
                            // status line always reflects the latest attempt.
                            when (val check = VoiceKeyCheck.validate(candidate)) {
                                // A rejected key stays in the field so the user can correct it.
                                KeyCheck.Rejected -> {
                                    isError = true
                                    message = tr(
                                        language,
                                        "Google rejected this key. Check that you copied all of it.",
                                        "گوگل نے یہ کلید قبول نہیں کی۔ دیکھیں کہ پوری کاپی ہوئی ہے۔",
                                        "Google ने यह कुंजी स्वीकार नहीं की। जाँचें कि पूरी कॉपी हुई है।",
                                    )
                                }
                                is KeyCheck.Unreachable -> {
                                    // Unreachable is matched by type, so its carried data,
                                    // whatever it holds, is not shown. Only a fixed network hint
                                    // appears.
                                    isError = true
                                    message = tr(
                                        language,
                                        "Could not reach Google to check the key. Check your internet.",
                                        "کلید جانچنے کے لیے گوگل تک رسائی نہیں ہوئی۔ انٹرنیٹ دیکھیں۔",
                                        "कुंजी जाँचने के लिए Google तक नहीं पहुँचा। इंटरनेट देखें।",
                                    )
                                }
                                // Only this branch calls onSave.
                                KeyCheck.Valid -> {
                                    // validate receives the raw text, while storage gets it
                                    // trimmed; a pasted "  key\n" is saved as "key".
                                    val saved = candidate.trim()
                                    // The field is cleared only after onSave returns, so the key
                                    // stays visible until storage has finished.
                                    onSave(saved)
                                    text = ""
                                    isError = false
                                    message = tr(
                                        language,
                                        "Key saved - unlimited voice chats",
                                        "کلید محفوظ - لامحدود وائس چیٹ",
                                        "कुंजी सहेजी - असीमित वॉयस चैट",
                                    )
                                }
                            }
                            // Unlocks the button after whichever branch ran.
                            busy = false
                        }
                    }
                    .padding(horizontal = 20.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner and its 8dp gap appear only while busy, ahead of the label.
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.width(16.dp).height(16.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    tr(
                        language,
                        "Save key",
                        "کلید محفوظ کریں",
                        "कुंजी सहेजें",
                    ),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontFamily = languageFont(language),
                )
            }
            // Remove shows only when the caller says a key is stored; its visibility follows the
            // hasKey parameter, not this editor's state.
            if (hasKey) {
                Text(
                    tr(
                        language,
                        "Remove my key",
                        "میری کلید ہٹائیں",
                        "मेरी कुंजी हटाएँ",
                    ),
                    color = Color(0xFFEF4444),
                    fontWeight = FontWeight.Bold,
                    fontFamily = languageFont(language),
                    modifier = Modifier
                        .testTag("remove_api_key_button")
                        .clip(RoundedCornerShape(14.dp))
                        .clickable {
                            // Remove is not disabled while busy, so it can run during a save
                            // check.
                            scope.launch {
                                onRemove()
                                // Cleared after onRemove returns, so a leftover "Key saved"
                                // message does not stay on screen once the key is gone.
                                message = null
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 11.dp),
                )
            }
        }
    }
}
