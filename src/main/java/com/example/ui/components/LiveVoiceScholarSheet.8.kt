package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.jameelNooriNastaliqFamily
import com.example.ui.theme.notoSansDevanagariFamily
import com.example.ui.theme.plusJakartaSansFamily
import com.example.ui.theme.primaryGreen

// Play icon while paused, pause icon otherwise.
@Composable
private fun pauseResumeIcon(orbState: LiveOrbState) {
    Icon(
        imageVector = if (orbState == LiveOrbState.PAUSED) Icons.Default.PlayArrow else Icons.Default.Pause,
        contentDescription = "Pause/Resume",
        modifier = Modifier.size(36.dp),
        tint = Color.White
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// MIC PERMISSION CARD
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun MicPermissionCard(language: String, blocked: Boolean, onAllow: () -> Unit) {
    // The fill is white at 10% alpha, so the card tints whatever background the sheet draws behind
    // it.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.10f),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only "ur" and "hi" get translated text. Any other language code, including an empty
            // one, falls back to English.
            val copy = if (language == "ur") "اسکالر سے بات کرنے کے لیے مائیکروفون کی اجازت درکار ہے۔"
            else if (language == "hi") "विद्वान से बात करने के लिए माइक्रोफ़ोन की अनुमति चाहिए।"
            else "Microphone access is needed to talk with the scholar."
            // Urdu is set in a Nastaliq face at 18sp on 34sp lines, while other languages use 14sp
            // on 20sp. The taller line height leaves room for the script's vertical reach.
            Text(
                copy, color = Color.White,
                fontSize = if (language == "ur") 18.sp else 14.sp,
                fontFamily = if (language == "ur") jameelNooriNastaliqFamily else if (language == "hi") notoSansDevanagariFamily else plusJakartaSansFamily,
                textAlign = TextAlign.Center,
                lineHeight = if (language == "ur") 34.sp else 20.sp,
            )
            Spacer(Modifier.height(10.dp))
            // The button text picks its font family by the same rule as the message above, so both
            // match the chosen script.
            Button(
                onClick = onAllow,
                colors = ButtonDefaults.buttonColors(containerColor = primaryGreen, contentColor = Color.White),
            ) {
                // The label only changes with blocked. The same onAllow callback runs either way,
                // so the caller decides whether to ask for permission again or open settings.
                Text(
                    if (language == "ur") (if (blocked) "سیٹنگز کھولیں" else "اجازت دیں")
                    else if (language == "hi") (if (blocked) "सेटिंग्स खोलें" else "अनुमति दें")
                    else (if (blocked) "Open settings" else "Allow microphone"),
                    fontWeight = FontWeight.Bold,
                    fontFamily = if (language == "ur") jameelNooriNastaliqFamily else if (language == "hi") notoSansDevanagariFamily else plusJakartaSansFamily,
                )
            }
        }
    }
}
