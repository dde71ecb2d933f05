package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ai.LiveVoiceScholarResult
import com.example.ui.theme.goldAccent
import com.example.ui.theme.jameelNooriNastaliqFamily
import com.example.ui.theme.notoSansDevanagariFamily
import com.example.ui.theme.plusJakartaSansFamily
import com.example.ui.theme.primaryGreen
import com.example.ui.theme.tealAccent

// Top-level helpers of the live voice scholar sheet:
// small state readers, canvas drawing for the orb, tap and toggle forwarders,
// and the composable pieces for the status line, captions, citation chips and mute icon.

private fun orbPulseScaleValue(orbPulseScale: State<Float>): Float = orbPulseScale.value

private fun waveRotationValue(waveRotation: State<Float>): Float = waveRotation.value

private fun DrawScope.drawOrbCanvas(
    orbState: LiveOrbState,
    userSpeaking: Boolean,
    micLevel: Float
) {
    val center = Offset(size.width / 2f, size.height / 2f)
    // The radius comes from the width only, so a 200px-wide canvas gives 84px whatever its height.
    val orbRadius = size.width * 0.42f

    // The when covers every LiveOrbState, so a new state will not compile until it gets a colour
    // here and in ScholarStatusLine.
    val orbColor = when (orbState) {
        LiveOrbState.LISTENING -> tealAccent.copy(alpha = 0.18f)
        LiveOrbState.THINKING -> primaryGreen.copy(alpha = 0.22f)
        LiveOrbState.SPEAKING -> goldAccent.copy(alpha = 0.18f)
        LiveOrbState.PAUSED -> Color(0xFFF97316).copy(alpha = 0.15f)
    }

    // The halo is drawn before the orb so the orb covers its middle, leaving only a ring visible.
    if (userSpeaking) {
        drawCircle(
            color = tealAccent.copy(alpha = 0.35f),
            radius = orbRadius * (1.02f + 0.22f * micLevel),
            center = center
        )
    }

    drawCircle(color = orbColor, radius = orbRadius, center = center)
    // copy replaces alpha rather than scaling it, so this inner disc is more opaque (0.35) than
    // the outer one it sits on.
    drawCircle(color = orbColor.copy(alpha = 0.35f), radius = orbRadius * 0.85f, center = center)
}

private fun invokeOrbTap(onOrbTap: () -> Unit) = onOrbTap()

@Composable
private fun ScholarStatusLine(
    isUrdu: Boolean,
    orbState: LiveOrbState,
    lang: String,
    line: String
) {
    val color = when (orbState) {
        LiveOrbState.LISTENING -> tealAccent
        LiveOrbState.THINKING -> Color(0xFF93C5FD)
        LiveOrbState.SPEAKING -> goldAccent
        LiveOrbState.PAUSED -> Color(0xFFF97316)
    }
    // Size is chosen from isUrdu, separately from the lang check that picks the font family.
    val fontSize = if (isUrdu) 17.sp else 14.sp
    // Any code other than "ur" or "hi" falls back to the Latin family.
    val fontFamily = when (lang) {
        "ur" -> jameelNooriNastaliqFamily
        "hi" -> notoSansDevanagariFamily
        else -> plusJakartaSansFamily
    }
    Text(
        text = line,
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        fontFamily = fontFamily,
        modifier = Modifier.testTag("scholar_status")
    )
}

@Composable
private fun UserCaption(
    userTranscription: String,
    lang: String
) {
    Text(
        text = "\"$userTranscription\"",
        color = Color.White.copy(alpha = 0.85f),
        fontSize = when (lang) { "ur" -> 16.sp; "hi" -> 14.sp; else -> 13.sp },
        textAlign = TextAlign.Center,
        lineHeight = when (lang) { "ur" -> 30.sp; "hi" -> 22.sp; else -> 19.sp },
        modifier = Modifier
            .padding(12.dp)
            .testTag("user_caption"),
        fontFamily = when (lang) {
            "ur" -> jameelNooriNastaliqFamily
            "hi" -> notoSansDevanagariFamily
            else -> plusJakartaSansFamily
        }
    )
}

@Composable
private fun FlowRowScope.CitationChips(answer: LiveVoiceScholarResult) {
    // With no citations, nothing is drawn.
    answer.citations.forEach { ref ->
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(primaryGreen.copy(alpha = 0.3f))
                .padding(horizontal = 10.dp, vertical = 4.dp)
        ) {
            Text(
                text = "📖 $ref",
                color = goldAccent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

private fun emptyScholarAction() = Unit

private fun invokePauseToggle(onPauseToggle: () -> Unit) = onPauseToggle()

private fun invokeMuteToggle(onMuteToggle: () -> Unit) = onMuteToggle()

@Composable
private fun MuteIcon(isMuted: Boolean) {
    Icon(
        imageVector = if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
        contentDescription = "Mute",
        tint = Color.White,
        modifier = Modifier.size(24.dp)
    )
}
