/*
 * Displays a crash report in a dialog and lets the user either pass it to another app through a
 * send chooser or copy it to the clipboard. Both buttons run their action and then call onDone, so
 * the caller decides when the dialog goes away. If the send chooser cannot start, shareReport
 * falls back to copyReport, so copying is the shared end path.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows a crash report and offers to send it to the developer or copy it
 * to the clipboard.
 */
@Composable
fun CrashReportDialog(report: String, language: String, onDone: () -> Unit) {
    val context = LocalContext.current
    // t picks one of three strings by language: "hi" gives the second and "ur" the third. Any
    // other code, including an empty or unknown one, gives the English text. The lambda is
    // remembered with language as its key, so it is rebuilt only when the language changes.
    val t = remember(language) {
        { en: String, hi: String, ur: String ->
            when (language) { "hi" -> hi; "ur" -> ur; else -> en }
        }
    }

    // Tapping outside the dialog calls onDone directly, so the report is neither sent nor copied
    // on that path.
    AlertDialog(
        onDismissRequest = onDone,
        modifier = Modifier.testTag("crash_report_dialog"),
        title = {
            Text(
                t(
                    "The app closed unexpectedly",
                    "ऐप अचानक बंद हो गया था",
                    "ایپ اچانک بند ہو گئی تھی",
                ),
            )
        },
        text = {
            Column {
                Text(
                    t(
                        "Sorry about that. Please send this report to the developer so it can be fixed. It contains only the error details, your phone model and Android version.",
                        "माफ़ कीजिए। कृपया यह रिपोर्ट डेवलपर को भेजें ताकि इसे ठीक किया जा सके। इसमें सिर्फ़ गड़बड़ी की जानकारी, फ़ोन मॉडल और Android वर्ज़न है।",
                        "معذرت۔ براہ کرم یہ رپورٹ ڈیویلپر کو بھیجیں تاکہ اسے ٹھیک کیا جا سکے۔ اس میں صرف خرابی کی تفصیل، فون ماڈل اور Android ورژن ہے۔",
                    ),
                )
                Spacer(Modifier.height(10.dp))
                // The report is shown in a small monospace font, capped at 220dp tall, with its
                // own scroll state. A long stack trace scrolls inside this box instead of pushing
                // the buttons off screen.
                Text(
                    text = report,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState()),
                    lineHeight = 13.sp,
                )
            }
        },
        confirmButton = {
            Button(onClick = {
                shareReport(context, report)
                onDone()
            }) {
                Text(
                    t("Send report", "रिपोर्ट भेजें", "رپورٹ بھیجیں"),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = {
                copyReport(context, report)
                onDone()
            }) {
                Text(
                    t("Copy and close", "कॉपी करके बंद करें", "کاپی کر کے بند کریں"),
                )
            }
        },
    )
}

private const val DEVELOPER_EMAIL = "developer@mail.example"

/** Sends the report to the developer's email address; falls back to copying it. */
private fun shareReport(context: Context, report: String) {
    // EXTRA_EMAIL takes an array of recipients, here a single address, and the report body goes in
    // EXTRA_TEXT as plain text.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_EMAIL, arrayOf(DEVELOPER_EMAIL))
        putExtra(Intent.EXTRA_SUBJECT, "Islamic Quiz crash report")
        putExtra(Intent.EXTRA_TEXT, report)
    }
    try {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity. The
        // chooser lets the user pick any app that handles ACTION_SEND.
        context.startActivity(
            Intent.createChooser(intent, "Send crash report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: Exception) {
        // If nothing can be launched, for example on ActivityNotFoundException, the report is
        // copied instead, so the button still has an effect.
        copyReport(context, report)
    }
}

/**
 * Puts the report on the clipboard as a plain-text clip and shows a short toast. Any exception is
 * swallowed, so neither button can crash the app.
 */
private fun copyReport(context: Context, report: String) {
    try {
        // If getSystemService returns null, the cast throws, and the catch below absorbs it.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Islamic Quiz crash report", report))
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {
        // nothing more to do
    }
}
