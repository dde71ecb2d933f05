/*
 * Renders one dialog, or none, for the sign-out step the caller passes in, and reports the user's
 * choice only through onConfirm and onCancel without changing the step itself. A language-picking
 * lambda, rebuilt only when language changes, supplies every visible string. In the confirm step a
 * single saved flag switches the body text, its color, the confirm label and the confirm button
 * color together, so the two variants stay consistent.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.SignOutStep

/**
 * Guards the sign-out action.
 *
 * While progress is being saved a non-dismissable progress dialog is shown;
 * afterwards the user is asked to confirm, with a warning when the latest
 * progress could not be saved to the cloud and would be lost on this phone.
 */
@Composable
fun SignOutDialog(
    step: SignOutStep,
    language: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    // Picks the text for the current language, falling back to English.
    val t: (String, String, String) -> String = remember(language) {
        { en: String, hi: String, ur: String ->
            when (language) {
                "hi" -> hi
                "ur" -> ur
                else -> en
            }
        }
    }

    // The dialog shown depends only on step, so hiding or switching dialogs happens when the
    // caller moves to another step.
    when (step) {
        // Idle composes nothing, which removes any dialog left from an earlier step.
        SignOutStep.Idle -> {}
        is SignOutStep.Confirm -> {
            val saved = step.saved
            // Every t call passes English, Hindi, then Urdu in that order; swapping two arguments
            // would show the wrong language without any error.
            val title = t(
                "Sign out?",
                "साइन आउट करें?",
                "سائن آؤٹ کریں؟"
            )
            // When saved is true the reassuring text is shown in onSurfaceVariant; when it is
            // false, for example after a failed cloud save, the data-loss warning is shown in the
            // error color.
            val body = if (saved) {
                t(
                    "Your progress, history and settings are saved in your Google account and will come back when you sign in again. They will be removed from this phone.",
                    "आपकी प्रगति, इतिहास और सेटिंग्स आपके Google खाते में सुरक्षित हैं और दोबारा साइन इन करने पर वापस आ जाएँगी। इस फ़ोन से इन्हें हटा दिया जाएगा।",
                    "آپ کی پیش رفت، تاریخ اور سیٹنگز آپ کے گوگل اکاؤنٹ میں محفوظ ہیں اور دوبارہ سائن اِن کرنے پر واپس آ جائیں گی۔ اس فون سے انہیں ہٹا دیا جائے گا۔"
                )
            } else {
                t(
                    "Your latest progress could not be saved to the cloud (no internet?). If you sign out now, the unsaved progress on this phone will be lost.",
                    "आपकी ताज़ा प्रगति क्लाउड में सहेजी नहीं जा सकी (इंटरनेट नहीं?)। अभी साइन आउट करने पर इस फ़ोन की बिना सहेजी प्रगति खो जाएगी।",
                    "آپ کی تازہ پیش رفت کلاؤڈ میں محفوظ نہیں ہو سکی (انٹرنیٹ نہیں؟)۔ ابھی سائن آؤٹ کرنے پر اس فون کی غیر محفوظ پیش رفت ختم ہو جائے گی۔"
                )
            }
            val confirmLabel = when {
                saved -> t("Sign out", "साइन आउट", "سائن آؤٹ")
                else -> t("Sign out anyway", "फिर भी साइन आउट", "پھر بھی سائن آؤٹ")
            }

            // Tapping outside or pressing back calls onCancel, the same as the Cancel button.
            AlertDialog(
                onDismissRequest = onCancel,
                title = { Text(title) },
                text = {
                    Text(
                        body,
                        color = if (saved) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            MaterialTheme.colorScheme.error
                        }
                    )
                },
                confirmButton = {
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.testTag("sign_out_confirm_button"),
                        colors = if (saved) {
                            ButtonDefaults.buttonColors()
                        } else {
                            // Only the container color is overridden here, so the label keeps the
                            // default content color from buttonColors.
                            ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error
                            )
                        }
                    ) {
                        Text(confirmLabel)
                    }
                },
                dismissButton = {
                    TextButton(onClick = onCancel) {
                        // Cancel reads the same in both variants, so its label sits outside the
                        // saved branching.
                        Text(t("Cancel", "रद्द करें", "منسوخ"))
                    }
                },
                modifier = Modifier.testTag("sign_out_confirm")
            )
        }
        // Dismiss requests are ignored and the confirm slot is empty, so the user has no way out
        // of this dialog until the caller changes step.
        SignOutStep.Saving -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            text = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The spinner is indeterminate because no progress value is passed.
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 3.dp
                    )
                    Text(
                        t(
                            "Saving your progress to your Google account…",
                            "आपकी प्रगति आपके Google खाते में सहेजी जा रही है…",
                            "آپ کی پیش رفت آپ کے گوگل اکاؤنٹ میں محفوظ ہو رہی ہے…"
                        )
                    )
                }
            },
            modifier = Modifier.testTag("sign_out_saving")
        )
    }
}
