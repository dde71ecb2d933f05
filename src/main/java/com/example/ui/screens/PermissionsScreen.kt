package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.ui.components.LivingIslamicSkyBackground
import com.example.ui.theme.JameelNooriNastaliqFamily
import com.example.ui.theme.NotoSansDevanagariFamily
import com.example.ui.theme.PlusJakartaSansFamily

/**
 * The microphone permission screen.
 *
 * How it works:
 * - The screen explains why the microphone is needed.
 * - When the user presses Continue and the permission is not yet granted,
 *   the system permission dialog appears.
 * - Whether the user allows or denies, [onFinished] is called afterwards.
 * - If the permission is already granted, Continue calls [onFinished]
 *   right away.
 *
 * Multi-language: every visible text is translated for English, Urdu,
 * and Hindi.
 *
 * Parameters:
 * - currentLanguage: which language the permission text should be in
 *   ("ur", "hi", anything else shows English).
 * - onFinished: run when the permission flow is done (accept or deny).
 */
@Composable
fun PermissionsScreen(
    currentLanguage: String,
    onFinished: () -> Unit
) {
    LivingIslamicSkyBackground {
        PermissionsContent(
            currentLanguage = currentLanguage,
            onFinished = onFinished
        )
    }
}

/**
 * Draws no background of its own, so it can sit inside any container. onFinished runs from either
 * branch of the Continue handler.
 */
@Composable
fun PermissionsContent(
    currentLanguage: String,
    onFinished: () -> Unit
) {
    // Captured here because the permission check runs inside onClick, where LocalContext cannot be
    // read.
    val context = LocalContext.current

    // Launcher that shows the system permission dialog. When the user
    // presses Allow or Don't allow, the result comes back here.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) {
        // Whether allowed or denied, the app moves on.
        onFinished()
    }

    // Only an exact "ur" match gets the larger Urdu sizes and line heights. "hi" keeps the English
    // sizes with a Devanagari font, and any other value, including "UR" or "ur-PK", falls back to
    // English.
    val isUrdu = currentLanguage == "ur"
    // One font family per language is shared by the title, description and button, so a new
    // language needs a branch here as well as in each text's own when block.
    val textFontFamily = when (currentLanguage) {
        "ur" -> JameelNooriNastaliqFamily
        "hi" -> NotoSansDevanagariFamily
        else -> PlusJakartaSansFamily
    }

    // The column sits in the middle of the screen with a soft icon, title,
    // description and Continue button.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Soft round icon tile with a microphone icon.
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Null description keeps screen readers from announcing the icon, since the title
            // below carries the same meaning.
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Title — "Microphone access".
        val title = when (currentLanguage) {
            "ur" -> "مائیکروفون کی اجازت"
            "hi" -> "माइक्रोफ़ोन की अनुमति"
            else -> "Microphone access"
        }
        // Nastaliq needs about 1.8 times its font size in line height (26sp to 48sp) against about
        // 1.4 for the others (22sp to 30sp), or stacked Urdu lines overlap.
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = if (isUrdu) 26.sp else 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = textFontFamily,
            textAlign = TextAlign.Center,
            // Urdu Nastaliq gets a taller line height.
            lineHeight = if (isUrdu) 48.sp else 30.sp
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Description — explains why the mic is needed and when it is active.
        val description = when (currentLanguage) {
            "ur" ->
                "لائیو اسلامی اسکالر سے بات کرنے کے لیے ایپ کو آپ کی آواز سننی ہوتی ہے۔ مائیکروفون صرف اسی وقت استعمال ہوتا ہے جب وائس اسکالر کھلا ہو۔"
            "hi" ->
                "लाइव इस्लामिक विद्वान से बात करने के लिए ऐप को आपकी आवाज़ सुननी होती है। माइक्रोफ़ोन केवल तभी इस्तेमाल होता है जब वॉयस विद्वान खुला हो।"
            else ->
                "To talk with the Live Scholar the app needs to hear your voice. " +
                    "The microphone is used only while the voice scholar is open."
        }
        // Same ratio as the title: Urdu 20sp on 40sp lines, otherwise 16sp on 24sp.
        Text(
            text = description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = if (isUrdu) 20.sp else 16.sp,
            fontFamily = textFontFamily,
            textAlign = TextAlign.Center,
            lineHeight = if (isUrdu) 40.sp else 24.sp
        )

        Spacer(modifier = Modifier.height(32.dp))

        // Continue button — starts the permission flow when pressed.
        Button(
            onClick = {
                if (hasMicPermission(context)) {
                    // Already granted — move on immediately.
                    onFinished()
                } else {
                    // Show the system dialog and wait for the result.
                    launcher.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .height(56.dp)
                .testTag("permissions_continue_button"),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        ) {
            // Uses the description's font sizes so the label reads at the same scale as the body
            // text.
            Text(
                text = when (currentLanguage) {
                    "ur" -> "جاری رکھیں"
                    "hi" -> "जारी रखें"
                    else -> "Continue"
                },
                fontSize = if (isUrdu) 20.sp else 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = textFontFamily
            )
        }
    }
}

/**
 * Check whether the app already has the microphone permission.
 */
fun hasMicPermission(context: Context): Boolean {
    // True only for PERMISSION_GRANTED, so a denied or never-asked permission both count as
    // missing. It is called from the click handler rather than during composition, so a grant made
    // elsewhere while this screen is open is seen on the next press.
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
}
