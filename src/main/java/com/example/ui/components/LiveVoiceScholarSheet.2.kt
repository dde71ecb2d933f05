package com.example.ui.components

import android.content.Context
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.ai.CaptionScript
import com.example.ai.GeminiRealisticVoiceService
import com.example.ai.LiveFailure
import com.example.ai.LiveVoiceScholarResult
import com.example.ai.PrefsQuotaStore
import com.example.ai.VoiceAccess
import com.example.ai.VoiceKeys
import com.example.ai.VoiceQuota
import com.example.audio.QuizSoundManager
import com.example.data.storage.UserPreferences
import com.example.ui.screens.hasMicPermission
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveVoiceScholarSheet(
    sheetState: SheetState,
    questionText: String,
    correctAnswer: String,
    language: String,
    signedIn: Boolean = VoiceKeys.googleSignedIn,
    onSignIn: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isUrdu = language == "ur"
    val isHindi = language == "hi"
    val sounds: QuizSoundManager = LocalQuizSounds.current
    val voiceService = remember { GeminiRealisticVoiceService(context) }
    val orbState = remember { mutableStateOf(LiveOrbState.SPEAKING) }
    val userTranscription = remember { mutableStateOf("") }
    val statusStep = remember { mutableIntStateOf(0) }
    val scholarAnswer = remember { mutableStateOf<LiveVoiceScholarResult?>(null) }
    val isMuted = remember { mutableStateOf(false) }
    val listenTick = remember { mutableIntStateOf(0) }
    val consultJob = remember { mutableStateOf<Job?>(null) }
    val micGranted = remember { mutableStateOf(hasMicPermission(context)) }
    val prefs = remember { UserPreferences(context.applicationContext) }
    val quota = remember { VoiceQuota(PrefsQuotaStore(prefs)) }
    val access = remember { mutableStateOf<VoiceAccess?>(null) }
    val accessTick = remember { mutableIntStateOf(0) }
    val liveFailure = remember { mutableStateOf<LiveFailure?>(null) }
    val liveFailed = remember { mutableStateOf(false) }
    val liveSession = remember { mutableStateOf<Any?>(null) }
    val userSpeaking = remember { mutableStateOf(false) }
    val micLevel = remember { mutableStateOf(0f) }
    // The value is -1 until the quota has been resolved.
    val freeLeft = remember { mutableIntStateOf(-1) }

    val liveKey = when (val a = access.value) {
        is VoiceAccess.OwnKey -> a.key
        is VoiceAccess.Free -> a.key
        else -> null
    }
    // With no key, or after a live failure, the sheet uses the non-live path.
    val liveMode = liveKey != null && !liveFailed.value

    // This runs after every successful composition, so the service always holds the latest
    // resolved key.
    SideEffect { syncVoiceKey(voiceService, liveKey) }

    val rawUserText = remember { mutableStateOf("") }
    val rawModelText = remember { mutableStateOf("") }
    val fixedUser = remember { mutableStateOf("" to "") }
    val fixedModel = remember { mutableStateOf("" to "") }
    // The lambda is remembered per key, so a delayed rewrite reads the key current at that time.
    val captionKey: () -> String = remember(liveKey) { { captionKeyFor(liveKey) } }

    // Rewrites the user's caption into the language's script once it has settled.
    LaunchedEffect(rawUserText.value) {
        val raw = rawUserText.value
        if (!CaptionScript.needsRewrite(raw, language)) return@LaunchedEffect
        // A new caption restarts this effect and cancels it during the wait. Only text that has
        // stayed the same for 450 ms gets rewritten.
        delay(450)
        val fixed = CaptionScript.rewrite(raw, language, captionKey())
        // A newer caption may arrive while the rewrite runs, so only a result that still matches
        // the current text is written. Older results are dropped.
        if (rawUserText.value == raw) {
            if (fixed != null) writeFixedUser(fixedUser, raw to fixed)
            // If the rewrite gives null, this falls back to the quick form, then to the raw text.
            // The caption is therefore always replaced with something.
            writeUserTranscription(userTranscription, fixed ?: CaptionScript.quick(raw, language) ?: raw)
        }
    }

    // Same for the scholar's reply.
    LaunchedEffect(rawModelText.value) {
        val raw = rawModelText.value
        if (!CaptionScript.needsRewrite(raw, language)) return@LaunchedEffect
        delay(450)
        val fixed = CaptionScript.rewrite(raw, language, captionKey())
        if (rawModelText.value == raw) {
            if (fixed != null) writeFixedModel(fixedModel, raw to fixed)
            writeScholarAnswer(
                scholarAnswer,
                LiveVoiceScholarResult(fixed ?: CaptionScript.quick(raw, language) ?: raw)
            )
        }
    }

    val micBlocked = remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onMicPermissionResult(context, micGranted, micBlocked, granted)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        observeLifecycleForMic(lifecycleOwner, context, micGranted)
    }

    val inAppRecognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }

    // Resolves which key the session may use and how many free turns are left.
    LaunchedEffect(micGranted.value, accessTick.intValue, signedIn) {
        // Sign-in is checked before the mic, so a signed-out user sees SignInRequired even without
        // mic permission.
        if (!signedIn) {
            access.value = VoiceAccess.SignInRequired
            return@LaunchedEffect
        }
        // Without the mic, access keeps its last value and no quota is begun.
        if (!micGranted.value) return@LaunchedEffect
        (access.value as? VoiceAccess.Free)?.refund()
        // A new grant clears the earlier live failure, so the new key gets a fresh live attempt.
        liveFailed.value = false
        liveFailure.value = null
        access.value = quota.begin(prefs.userGeminiKey(), true)
        freeLeft.intValue = quota.remaining()
    }

    DisposableEffect(micGranted.value, liveKey, liveFailed.value) {
        runLiveSessionEffect(
            liveKey, voiceService, language, questionText, correctAnswer, context, scope,
            micGranted, liveFailed, access, userSpeaking, orbState, rawUserText, fixedUser,
            userTranscription, rawModelText, fixedModel, scholarAnswer, micLevel, quota,
            freeLeft, liveFailure, isMuted, liveSession
        )
    }

    DisposableEffect(micGranted.value, liveMode) {
        runListenEffect(
            liveMode, liveKey, context, micGranted, scope, orbState, listenTick, rawUserText,
            fixedUser, language, userTranscription, voiceService, consultJob, inAppRecognizer,
            questionText, correctAnswer, scholarAnswer
        )
    }

    // Greeting for the non-live fallback, which still needs a key.
    LaunchedEffect(micGranted.value, liveMode) {
        // The fallback greeting runs only when live mode is off and a key is still present.
        if (liveMode || liveKey == null) return@LaunchedEffect
        if (micGranted.value) {
            orbState.value = LiveOrbState.SPEAKING
            voiceService.greet(
                language,
                { orbState.value = LiveOrbState.SPEAKING },
                {
                    orbState.value = LiveOrbState.LISTENING
                    // The tick is bumped so listening restarts even when the orb was already
                    // LISTENING.
                    listenTick.intValue = listenTick.intValue + 1
                }
            )
        } else {
            orbState.value = LiveOrbState.PAUSED
        }
    }

    // Keyed on Unit, this is released only when the sheet leaves composition.
    DisposableEffect(Unit) {
        disposeConsult(voiceService, consultJob)
    }

    LaunchedEffect(orbState.value, listenTick.intValue, micGranted.value, isMuted.value) {
        // Listening starts only while the orb is LISTENING, the user is not muted and the mic is
        // granted.
        if (orbState.value == LiveOrbState.LISTENING && !isMuted.value && micGranted.value) {
            startListening(liveMode, liveKey, isMuted, micGranted, orbState, language, context, inAppRecognizer)
        }
    }

    // Advances the status line every 1.6 s unless paused.
    LaunchedEffect(orbState.value) {
        // The step restarts from 0 on every orb state change, so each state's status line starts
        // from the beginning.
        statusStep.intValue = 0
        if (orbState.value == LiveOrbState.PAUSED) return@LaunchedEffect
        while (true) {
            delay(1600)
            statusStep.intValue = statusStep.intValue + 1
        }
    }

    val statusText = scholarStatusLine(orbState.value, statusStep.intValue, language, userSpeaking.value)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = Color(0xFF071912),
    ) {
        sheetContent(
            statusText, language, liveMode, voiceService, liveKey, context, permissionLauncher,
            prefs, onSignIn, onDismiss, orbState, userTranscription, scholarAnswer, isMuted,
            micGranted, micBlocked, userSpeaking, micLevel, access, freeLeft, liveFailure,
            liveSession, consultJob, listenTick, inAppRecognizer, accessTick
        )
    }
}

fun writeFixedUser(fixedUser: MutableState<Pair<String, String>>, value: Pair<String, String>) { fixedUser.value = value }

fun writeFixedModel(fixedModel: MutableState<Pair<String, String>>, value: Pair<String, String>) { fixedModel.value = value }

fun writeUserTranscription(userTranscription: MutableState<String>, value: String) { userTranscription.value = value }

fun writeScholarAnswer(scholarAnswer: MutableState<LiveVoiceScholarResult?>, value: LiveVoiceScholarResult) { scholarAnswer.value = value }

/**
 * For example, null gives "free|caption" and "abc" gives "abc|caption".
 */
fun captionKeyFor(liveKey: String?): String = (liveKey ?: "free") + "|caption"

/** Passes the resolved live key to the voice service. */
fun syncVoiceKey(service: GeminiRealisticVoiceService, liveKey: String?) {
    service.captionApiKey = liveKey
}

/** Runs when the mic-permission dialog resolves. A denial that the system still
 *  reports as missing marks the mic as blocked. */
fun onMicPermissionResult(context: Context, micGranted: MutableState<Boolean>, micBlocked: MutableState<Boolean>, granted: Boolean) {
    if (granted) {
        micGranted.value = true
        micBlocked.value = false
    } else if (!hasMicPermission(context)) {
        micGranted.value = false
        micBlocked.value = true
    }
}

/** Re-checks the mic permission on every resume after the first one. */
fun DisposableEffectScope.observeLifecycleForMic(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    micGranted: MutableState<Boolean>
): DisposableEffectResult {
    // A newly added observer is sent the catch-up ON_RESUME if the owner is already resumed. That
    // first event is skipped because the permission was read when state was created.
    var primed = false
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            val granted = hasMicPermission(context)
            // Later resumes pick up permission changes made outside the app, for example in system
            // settings.
            if (primed) micGranted.value = granted
            primed = true
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}
