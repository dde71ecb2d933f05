package com.example.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ai.LiveFailure
import com.example.ai.LiveVoiceScholarResult
import com.example.ai.VoiceAccess
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.JameelNooriNastaliqFamily
import com.example.ui.theme.NotoSansDevanagariFamily
import com.example.ui.theme.PlusJakartaSansFamily
import com.example.ui.theme.PrimaryGreen
import com.example.ui.theme.PrimaryGreenDark
import com.example.ui.theme.TealAccent

/**
 * The live-voice screen body: status orb, access gate, conversation transcript and controls.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ScholarVoiceBody(
    orbState: LiveOrbState,
    statusText: String,
    language: String,
    userTranscription: String,
    scholarAnswer: LiveVoiceScholarResult?,
    isMuted: Boolean,
    micGranted: Boolean,
    micBlocked: Boolean,
    userSpeaking: Boolean,
    micLevel: Float,
    access: VoiceAccess?,
    freeLeft: Int,
    liveFailure: LiveFailure?,
    hasUserKey: Boolean,
    onOrbTap: () -> Unit,
    onMuteToggle: () -> Unit,
    onPauseToggle: () -> Unit,
    onAllowMic: () -> Unit,
    onSaveKey: suspend (String) -> Unit,
    onRemoveKey: suspend () -> Unit,
    onSignIn: () -> Unit = {},
    onDismiss: () -> Unit
) {
    // isUrdu only picks font sizes and line heights. Font families and strings check "ur" and "hi"
    // directly, and any other code falls back to English with PlusJakartaSans.
    val isUrdu = language == "ur"
    val sounds = LocalQuizSounds.current
    
    // ─── Micro-animations for the interactive orb ───
    val infiniteTransition = rememberInfiniteTransition(label = "orb_anim")
    
    // Each state pulses from 0.95 up to its own peak. PAUSED peaks at 0.98, so it barely moves.
    val pulseTarget = when (orbState) {
        LiveOrbState.THINKING -> 1.08f
        LiveOrbState.SPEAKING -> 1.28f
        LiveOrbState.LISTENING -> 1.12f
        LiveOrbState.PAUSED -> 0.98f
    }
    
    // This is the time for one half-cycle in milliseconds, since the repeat reverses. A full swell
    // and shrink takes twice as long, for example 800ms while THINKING and 3000ms while PAUSED.
    val pulseDuration = when (orbState) {
        LiveOrbState.THINKING -> 400
        LiveOrbState.SPEAKING -> 550
        LiveOrbState.LISTENING -> 850
        LiveOrbState.PAUSED -> 1500
    }
    
    val orbPulseScale by infiniteTransition.animateFloat(
        initialValue = 0.95f,
        targetValue = pulseTarget,
        animationSpec = infiniteRepeatable(
            animation = tween(pulseDuration, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )
    
    // Continuous rotation transition; its value is not read by the orb drawing
    infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(6000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )

    // tapClickSound wraps the whole sheet, so it sits outside every inner clickable control.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .tapClickSound(sounds)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // --- Header bar ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Status dot coloured by orb state
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(
                            when (orbState) {
                                // These four cases are checked exhaustively against LiveOrbState.
                                // Adding a state means updating every when on orbState in this
                                // file.
                                LiveOrbState.LISTENING -> TealAccent
                                LiveOrbState.THINKING -> Color(0xFF60A5FA)
                                LiveOrbState.SPEAKING -> GoldAccent
                                LiveOrbState.PAUSED -> Color(0xFFF97316)
                            }
                        )
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = when {
                        language == "ur" -> "لائیو AI اسکالر (مصنوعی ذہانت)"
                        language == "hi" -> "लाइव AI विद्वान (कृत्रिम बुद्धिमत्ता)"
                        else -> "Live AI Scholar Voice"
                    },
                    color = Color.White,
                    fontSize = if (isUrdu) 17.sp else 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = when {
                        language == "ur" -> JameelNooriNastaliqFamily
                        language == "hi" -> NotoSansDevanagariFamily
                        else -> PlusJakartaSansFamily
                    }
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))

        // --- Glass orb ---
        // Canvas-based orb visual
        Box(
            modifier = Modifier.size(230.dp),
            contentAlignment = Alignment.Center
        ) {
            // Draw dynamic concentric rings behind the orb
            androidx.compose.foundation.Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .scale(orbPulseScale)
            ) {
                // Scaling by orbPulseScale is a draw-time transform and leaves the layout size
                // alone. At the SPEAKING peak of 1.28, the 230dp box draws about 294dp wide and
                // spills past its bounds.
                val w = size.width
                val h = size.height
                // Radii use the shorter side, so the rings stay round and inside a non-square box.
                // In the 230dp box, the outer ring radius is 115 - 12 = 103dp and the inner is 115
                // - 28 = 87dp. Both sit outside the 75dp radius of the 150dp core orb.
                val m = kotlin.math.min(w, h)

                // Mic amplitude drives the rings while the user speaks;
                // other states use a fixed level
                val activeIntensity = if (orbState == LiveOrbState.LISTENING) {
                    // micLevel is used as-is only while listening and while the user is speaking;
                    // the shown code applies no bounds to it. SPEAKING and THINKING use a fixed
                    // 0.55, and PAUSED and silent listening use 0.1.
                    if (userSpeaking) micLevel else 0.1f
                } else {
                    // At 0.55 the glow's centre alpha is 0.35 × 1.55 ≈ 0.54 and its radius is
                    // 0.55m × 1.22 ≈ 0.67m. The outer ring's alpha is 0.15 + 0.30 ≈ 0.45 and its
                    // stroke is 2 + 4.4 = 6.4dp.
                    if (orbState == LiveOrbState.SPEAKING || orbState == LiveOrbState.THINKING) 0.55f else 0.1f
                }
                
                // Color of pulsing energy wave depending on state
                val waveBaseColor = when (orbState) {
                    LiveOrbState.LISTENING -> TealAccent
                    LiveOrbState.SPEAKING -> GoldAccent
                    LiveOrbState.THINKING -> Color(0xFF8BC34A)
                    LiveOrbState.PAUSED -> Color(0xFF9E9E9E)
                }
                
                // Soft glow wave
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            waveBaseColor.copy(alpha = 0.35f * (1f + activeIntensity)),
                            waveBaseColor.copy(alpha = 0.12f),
                            waveBaseColor.copy(alpha = 0f)
                        ),
                        center = center,
                        radius = m * 0.55f * (1f + (activeIntensity * 0.4f))
                    )
                )
                
                // Outer active intensity ring
                drawCircle(
                    color = waveBaseColor.copy(alpha = 0.15f + (activeIntensity * 0.55f)),
                    radius = (m / 2f) - 12.dp.toPx(),
                    style = Stroke(width = 2.dp.toPx() + (activeIntensity * 8.dp.toPx()))
                )
                
                // Soft luminance inner concentric ring
                drawCircle(
                    color = Color.White.copy(alpha = 0.25f),
                    radius = (m / 2f) - 28.dp.toPx(),
                    style = Stroke(width = 1.dp.toPx())
                )
            }

            // The Core Glass Orb
            Box(
                modifier = Modifier
                    .size(150.dp)
                    .clip(CircleShape)
                    .clickable(
                        enabled = (orbState == LiveOrbState.SPEAKING || orbState == LiveOrbState.THINKING),
                        onClick = onOrbTap
                    )
                    .background(
                        brush = when (orbState) {
                            LiveOrbState.LISTENING -> Brush.radialGradient(colors = listOf(TealAccent, PrimaryGreen, PrimaryGreenDark))
                            LiveOrbState.THINKING -> Brush.radialGradient(colors = listOf(Color(0xFF38BDF8), Color(0xFF6366F1), PrimaryGreenDark))
                            LiveOrbState.SPEAKING -> Brush.radialGradient(colors = listOf(GoldAccent, Color(0xFFD97706), PrimaryGreenDark))
                            LiveOrbState.PAUSED -> Brush.radialGradient(colors = listOf(Color(0xFFF97316), Color(0xFFB45309), Color(0xFF1E293B)))
                        }
                    )
                    .border(
                        width = 2.dp,
                        color = when (orbState) {
                            LiveOrbState.LISTENING -> TealAccent.copy(alpha = 0.8f)
                            LiveOrbState.THINKING -> Color.White.copy(alpha = 0.5f)
                            LiveOrbState.SPEAKING -> GoldAccent.copy(alpha = 0.8f)
                            LiveOrbState.PAUSED -> Color(0xFFF97316)
                        },
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Icon for the current state
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    if (orbState == LiveOrbState.THINKING) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(34.dp),
                            color = Color.White,
                            strokeWidth = 2.5.dp
                        )
                    } else {
                        // THINKING is handled by the spinner above, so the else branch here is
                        // never reached.
                        val stateIcon = when (orbState) {
                            LiveOrbState.LISTENING -> Icons.Default.Mic
                            LiveOrbState.SPEAKING -> Icons.Default.VolumeUp
                            LiveOrbState.PAUSED -> Icons.Default.Pause
                            else -> Icons.Default.VolumeUp
                        }
                        Icon(
                            imageVector = stateIcon,
                            contentDescription = null,
                            modifier = Modifier.size(42.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }

        // minLines and maxLines are both 2 in the Text below. This keeps the status block the same
        // height as statusText changes, so the layout below it does not jump during the crossfade.
        Spacer(modifier = Modifier.height(14.dp))
        
        // ─── Status text ───
        // Crossfades between status updates
        androidx.compose.animation.Crossfade(
            targetState = statusText,
            label = "status_text"
        ) { targetText ->
            Text(
                text = targetText,
                color = Color.White,
                textAlign = TextAlign.Center,
                fontSize = if (isUrdu) 22.sp else 16.sp,
                fontWeight = FontWeight.Black,
                minLines = 2,
                maxLines = 2,
                lineHeight = if (isUrdu) 30.sp else 22.sp,
                fontFamily = when {
                    language == "ur" -> JameelNooriNastaliqFamily
                    language == "hi" -> NotoSansDevanagariFamily
                    else -> PlusJakartaSansFamily
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
            )
        }

        // ─── Free-tier counter ───
        // Remaining free voice chats.
        if (micGranted && access is VoiceAccess.Free && freeLeft >= 0) {
            // The counter shows only with the mic granted, Free access and freeLeft at zero or
            // above. A negative freeLeft hides it. The total of 10 is fixed in the text, not
            // passed in.
            Spacer(modifier = Modifier.height(4.dp))
            val counterText = when {
                language == "ur" -> "مفت وائس چیٹ باقی: $freeLeft / 10"
                language == "hi" -> "मुफ़्त वॉयस चैट बाकी: $freeLeft / 10"
                else -> "Free voice chats left: $freeLeft of 10"
            }
            Text(
                text = counterText,
                color = Color.White.copy(alpha = 0.6f),
                fontSize = if (isUrdu) 15.sp else 12.sp,
                fontFamily = when {
                    language == "ur" -> JameelNooriNastaliqFamily
                    language == "hi" -> NotoSansDevanagariFamily
                    else -> PlusJakartaSansFamily
                },
                modifier = Modifier.testTag("free_chats_left")
            )
        }

        // ─── Sign-in / API key gate ───
        val blockMessage = when {
            // The order of these branches sets the priority when several apply. Sign-in comes
            // first, then mic permission, then Exhausted and NoKey, and only then a KEY or QUOTA
            // failure. So an access state always hides a live failure.
            access is VoiceAccess.SignInRequired -> when {
                language == "ur" -> "اے آئی اسکالر سے بات کرنے کے لیے گوگل سے سائن اِن کریں۔"
                language == "hi" -> "एआई विद्वान से बात करने के लिए Google से साइन इन करें।"
                else -> "Sign in with Google to talk to the AI scholar."
            }
            // A missing mic permission outranks every key and quota message, so those only appear
            // once the mic is granted. The permission card below shows in their place. The sign-in
            // prompt is checked first and wins even without the mic.
            !micGranted -> null
            access is VoiceAccess.Exhausted -> when {
                language == "ur" -> "آپ نے اپنی 10 مفت وائس چیٹ استعمال کر لیں۔ جاری رکھنے کے لیے اپنی مفت Gemini کلید لگائیں۔"
                language == "hi" -> "आपकी 10 मुफ़्त वॉयस चैट पूरी हो गईं। जारी रखने के लिए अपनी मुफ़्त Gemini कुंजी जोड़ें।"
                else -> "You have used your 10 free voice chats. Add your own free Gemini key to keep talking."
            }
            access is VoiceAccess.NoKey -> when {
                language == "ur" -> "وائس اسکالر کے لیے Gemini کلید چاہیے۔ مفت کلید لگائیں۔"
                language == "hi" -> "वॉयस विद्वान के लिए Gemini कुंजी चाहिए। मुफ़्त कुंजी जोड़ें।"
                else -> "The voice scholar needs a Gemini key. Add your own free key."
            }
            // A live failure is reported only when access is neither SignInRequired, Exhausted nor
            // NoKey. If liveFailure is null or any other value, no card is shown.
            liveFailure == LiveFailure.KEY -> when {
                language == "ur" -> "Gemini کلید قبول نہیں ہوئی۔ نئی کلید لگائیں۔"
                language == "hi" -> "Gemini कुंजी स्वीकार नहीं हुई। नई कुंजी जोड़ें।"
                else -> "The Gemini key was rejected. Add a working key."
            }
            liveFailure == LiveFailure.QUOTA -> when {
                language == "ur" -> "Gemini کا کوٹا ختم ہو گیا ہے۔ اپنی کلید لگائیں یا بعد میں کوشش کریں۔"
                language == "hi" -> "Gemini का कोटा खत्म हो गया है। अपनी कुंजी जोड़ें या बाद में कोशिश करें।"
                else -> "The Gemini quota is used up right now. Add your own key or try again later."
            }
            else -> null
        }

        if (blockMessage != null) {
            // Padding comes before clip and background, so the tinted card sits inset from the
            // screen edges. The inner 16dp padding comes before verticalScroll, so a long message
            // scrolls inside the card's margins.
            Column(
                modifier = Modifier
                    .testTag("voice_blocked_card")
                    .padding(horizontal = 20.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The sign-in, Exhausted and NoKey messages are all available in Urdu, Hindi and
                // English, chosen by the same language checks as the rest of the screen.
                Text(
                    blockMessage,
                    color = Color.White,
                    fontSize = if (isUrdu) 18.sp else 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = when {
                        language == "ur" -> JameelNooriNastaliqFamily
                        language == "hi" -> NotoSansDevanagariFamily
                        else -> PlusJakartaSansFamily
                    },
                    lineHeight = if (isUrdu) 32.sp else 21.sp
                )
                Spacer(Modifier.height(10.dp))
                // The card always shows a key editor unless sign-in is required, and sign-in
                // always shows the sign-in button instead. Every message after sign-in in the list
                // above therefore leads to the key editor.
                if (access is VoiceAccess.SignInRequired) {
                    GoogleSignInButton(
                        language = language,
                        onClick = onSignIn,
                        modifier = Modifier.testTag("voice_sign_in_button")
                    )
                } else {
                    ApiKeyEditor(
                        language = language,
                        hasUserKey = hasUserKey,
                        onSaveKey = onSaveKey,
                        onRemoveKey = onRemoveKey,
                        isDualMode = true
                    )
                }
            }
        }

        // The microphone-permission card is shown whenever the mic is not granted,
        // except under the sign-in prompt.
        if (!micGranted && access !is VoiceAccess.SignInRequired) {
            // Under SignInRequired the blocked card already fills this space, so the permission
            // card is left out there. In every other state without the mic, this card appears
            // alone, because blockMessage is null.
            MicPermissionCard(
                language = language,
                permanentlyDenied = micBlocked,
                onAllowMic = onAllowMic
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // ─── Scrolling conversation area ───
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Live user speech transcript
            if (userTranscription.isNotBlank()) {
                // The transcript shows only when it contains non-whitespace text. An empty or
                // blank string removes the whole bubble, including its trailing spacer.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(alpha = 0.08f)
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.Mic,
                            contentDescription = null,
                            tint = TealAccent,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            "${if (language == "hi") "आपने पूछा" else if (language == "ur") "آپ نے پوچھا" else "You"}: $userTranscription",
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = if (language == "ur") 16.sp else 13.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = when {
                                language == "ur" -> JameelNooriNastaliqFamily
                                language == "hi" -> NotoSansDevanagariFamily
                                else -> PlusJakartaSansFamily
                            }
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
            }

            // Scholar's spoken answer
            if (scholarAnswer != null) {
                // The answer block is skipped when scholarAnswer is null. Citation chips show only
                // when the citations list is non-empty.
                val displayAnswer = scholarAnswer.spokenAnswerText
                Text(
                    text = displayAnswer,
                    color = Color.White,
                    fontSize = if (isUrdu) 18.sp else 15.sp,
                    lineHeight = if (isUrdu) 34.sp else 24.sp,
                    textAlign = TextAlign.Center,
                    fontFamily = when {
                        language == "ur" -> JameelNooriNastaliqFamily
                        language == "hi" -> NotoSansDevanagariFamily
                        else -> PlusJakartaSansFamily
                    }
                )

                // Show grounded document passages if present
                if (scholarAnswer.citations.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    // FlowRow wraps the chips onto new lines when they overflow the width. Each
                    // chip's outer 3dp padding gives the horizontal gap between chips.
                    FlowRow(
                        horizontalArrangement = Arrangement.Center,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // One source chip per citation
                        scholarAnswer.citations.forEach { citation ->
                            Text(
                                text = citation.locator,
                                color = PrimaryGreen,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .padding(horizontal = 3.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(PrimaryGreen.copy(alpha = 0.15f))
                                    .padding(horizontal = 10.dp, vertical = 4.dp)
                            )
                        }
                    }
                }
            }
        }

        // The conversation column above takes weight 1f, so it fills all the height left over.
        // That pins these controls to the bottom, and long answers scroll instead of pushing the
        // controls off screen.
        Spacer(modifier = Modifier.height(16.dp))

        // --- Bottom controls ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Mic toggle (Mute/Unmute)
            IconButton(
                onClick = onMuteToggle,
                modifier = Modifier
                    .size(54.dp)
                    .clip(CircleShape)
                    .background(if (isMuted) Color(0xFFEF4444) else Color.White.copy(alpha = 0.14f))
            ) {
                // The red background and MicOff icon both come from isMuted alone. This button
                // never reads micGranted or orbState.
                Icon(
                    imageVector = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(24.dp)
                )
            }

            // Pause/Resume button
            IconButton(
                onClick = onPauseToggle,
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(
                        brush = if (orbState == LiveOrbState.PAUSED) {
                            // The gradient and the icon both follow PAUSED. A paused orb shows
                            // gold with a play icon, and any other state shows green with a pause
                            // icon.
                            Brush.linearGradient(listOf(GoldAccent, Color(0xFFD97706)))
                        } else {
                            Brush.linearGradient(listOf(PrimaryGreen, TealAccent))
                        }
                    )
            ) {
                val pIcon = if (orbState == LiveOrbState.PAUSED) Icons.Default.PlayArrow else Icons.Default.Pause
                Icon(
                    imageVector = pIcon,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(34.dp)
                )
            }

            // End Conversation button
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .size(54.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFDC2626))
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(24.dp)
                )
            }
        }
    }
}
