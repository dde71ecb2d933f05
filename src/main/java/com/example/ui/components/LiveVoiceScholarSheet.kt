/*
 * Runs a spoken conversation about one quiz question in a modal bottom sheet. It resolves access
 * first (sign-in, microphone permission, free quota or own key), and the key that this yields
 * picks the mode: a GeminiLiveSession, or a fallback loop of greeting, in-app SpeechRecognizer and
 * consultAndSpeak. State lives in Compose holders created by LiveVoiceScholarSheet and passed to
 * top-level helpers through small read and write functions. Each move of the orb to LISTENING, and
 * each bump of listenTick, reopens the fallback recognizer. Captions show provisionally until a
 * debounced script rewrite settles, and ScholarVoiceBody only draws what it is given.
 */
package com.example.ui.components

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.ai.CaptionScript
import com.example.ai.GeminiLiveSession
import com.example.ai.GeminiRealisticVoiceService
import com.example.ai.LiveClient
import com.example.ai.LiveFailure
import com.example.ai.LiveVoiceScholarResult
import com.example.ai.LiveWarmup
import com.example.ai.PrefsQuotaStore
import com.example.ai.VoiceAccess
import com.example.ai.VoiceConfig
import com.example.ai.VoiceKeys
import com.example.ai.VoiceQuota
import com.example.audio.QuizSoundManager
import com.example.data.storage.UserPreferences
import com.example.ui.screens.hasMicPermission
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.JameelNooriNastaliqFamily
import com.example.ui.theme.NotoSansDevanagariFamily
import com.example.ui.theme.PlusJakartaSansFamily
import com.example.ui.theme.PrimaryGreen
import com.example.ui.theme.PrimaryGreenDark
import com.example.ui.theme.TealAccent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Localised status line for the orb in English, Urdu or Hindi. */
fun scholarStatusLine(
    state: LiveOrbState,
    step: Int,
    language: String,
    hearing: Boolean = false,
): String {
    // Looping lists cycle with the step; the others stop at their last line.
    fun pick(en: List<String>, ur: List<String>, hi: List<String>, loop: Boolean): String {
        // Any language code other than "ur" or "hi" gets the English list. Each state passes three
        // lists of the same length, so a given step behaves alike in every language.
        val lines = when (language) {
            "ur" -> ur
            "hi" -> hi
            else -> en
        }
        // Looping example: SPEAKING has two lines, so step 5 gives 5 % 2 = 1, "Sharing the
        // answer...". Clamped example: THINKING has four lines, so step 6 is cut to lastIndex 3
        // and stays on "Preparing the answer...". PAUSED has one line, so every step gives index
        // 0. The step comes from a counter that starts at 0 and only counts up.
        return lines[if (loop) step % lines.size else step.coerceAtMost(lines.lastIndex)]
    }

    // The hearing flag is the sheet's userSpeaking state. It only changes the text while
    // listening, so a true value during THINKING or SPEAKING has no effect on the line.
    if (hearing && state == LiveOrbState.LISTENING) {
        return when (language) {
            "ur" -> "آپ کو سن رہا ہوں..."
            "hi" -> "आपको सुन रहा हूँ..."
            else -> "I'm hearing you..."
        }
    }
    // The when has no else branch, so it must cover every LiveOrbState; a new state needs its own
    // branch with three lists.
    return when (state) {
        LiveOrbState.THINKING -> pick(
            listOf(
                "Thinking...",
                "Finding authentic sources...",
                "Checking Quran & Hadith...",
                "Preparing the answer...",
            ),
            listOf(
                "سوچ رہا ہوں...",
                "مستند حوالے تلاش کر رہا ہوں...",
                "قرآن و حدیث دیکھ رہا ہوں...",
                "جواب تیار کر رہا ہوں...",
            ),
            listOf(
                "सोच रहा हूँ...",
                "प्रामाणिक स्रोत खोज रहा हूँ...",
                "क़ुरआन और हदीस देख रहा हूँ...",
                "उत्तर तैयार कर रहा हूँ...",
            ),
            false,
        )
        LiveOrbState.SPEAKING -> pick(
            listOf("Scholar is speaking...", "Sharing the answer..."),
            listOf("اسکالر بیان فرما رہے ہیں...", "جواب سنا رہے ہیں..."),
            listOf("विद्वान व्याख्या कर रहे हैं...", "उत्तर सुना रहे हैं..."),
            true,
        )
        LiveOrbState.LISTENING -> pick(
            listOf("Listening to you...", "Ask anything about this question..."),
            listOf("آپ کو سن رہا ہوں...", "اس سوال کے بارے میں کچھ بھی پوچھیں..."),
            listOf("आपको सुन रहा हूँ...", "इस सवाल के बारे में कुछ भी पूछें..."),
            true,
        )
        LiveOrbState.PAUSED -> pick(
            listOf("Voice paused"),
            listOf("آواز معطل ہے"),
            listOf("वॉयस रुकी हुई है"),
            false,
        )
    }
}

/**
 * Owns all conversation state for one question, and Compose effects run the pieces. Access is
 * resolved from sign-in, mic permission and the quota. The resolved key decides between the
 * live-session effect and the fallback recognizer effect, and orb-state changes restart listening
 * and the status-line timer. Every holder is remembered once per sheet, so the effects and the
 * callbacks built in sheetContent share the same instances.
 */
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
    // Remembered once, so the keyOverride written after each composition and any audio it holds
    // stay with this sheet across recompositions.
    val voiceService = remember { GeminiRealisticVoiceService(context) }
    // The orb starts in SPEAKING. From there the live-session effect, the fallback greeting and
    // the user's controls move it.
    val orbState = remember { mutableStateOf(LiveOrbState.SPEAKING) }
    val userTranscription = remember { mutableStateOf("") }
    // Indexes the localized status lists; the timer effect resets it to 0 on every orb-state
    // change.
    val statusStep = remember { mutableIntStateOf(0) }
    val scholarAnswer = remember { mutableStateOf<LiveVoiceScholarResult?>(null) }
    val isMuted = remember { mutableStateOf(false) }
    // Only the change of this counter matters. Incrementing it re-runs the listening effect even
    // when orbState is already LISTENING, which is how a finished greeting, a finished reply or a
    // stop reopens the mic.
    val listenTick = remember { mutableIntStateOf(0) }
    // Holds the job of the running fallback consult, so a new query, stop, pause or the disposal
    // helper can cancel it.
    val consultJob = remember { mutableStateOf<Job?>(null) }
    // Read once from the system when the sheet starts; after that the permission callback and the
    // resume observer update it.
    val micGranted = remember { mutableStateOf(hasMicPermission(context)) }
    val prefs = remember { UserPreferences(context.applicationContext) }
    // Created once per sheet, backed by a PrefsQuotaStore over the app-context preferences.
    val quota = remember { VoiceQuota(PrefsQuotaStore(prefs)) }
    // Null until the access effect first completes; runLiveSessionEffect starts nothing while it
    // is null.
    val access = remember { mutableStateOf<VoiceAccess?>(null) }
    // Incremented after a key is saved or removed, so the access effect runs again with the new
    // preference.
    val accessTick = remember { mutableIntStateOf(0) }
    // liveFailure holds the kind of Live failure shown in the block message, and liveFailed is the
    // flag that turns liveMode off. Both are handed to the session listener and cleared each time
    // access is resolved again.
    val liveFailure = remember { mutableStateOf<LiveFailure?>(null) }
    val liveFailed = remember { mutableStateOf(false) }
    val liveSession = remember { mutableStateOf<GeminiLiveSession?>(null) }
    val userSpeaking = remember { mutableStateOf(false) }
    val micLevel = remember { mutableStateOf(0f) }
    // -1 means the count is not known yet; the free counter only shows once freeLeft is 0 or more.
    val freeLeft = remember { mutableIntStateOf(-1) }

    // Only OwnKey and Free carry a key. SignInRequired, Exhausted, NoKey and the initial null all
    // give null, which keeps both the live session and the fallback from starting.
    val liveKey = when (val a = access.value) {
        is VoiceAccess.OwnKey -> a.key
        is VoiceAccess.Free -> a.key
        else -> null
    }
    // Live mode needs a key and no recorded Live failure. With a key but liveFailed true, the
    // sheet drops to the fallback recognizer and consult path using the same key.
    val liveMode = liveKey != null && !liveFailed.value

    // SideEffect runs after every successful composition, so the service's keyOverride always
    // tracks the latest liveKey, including a change back to null.
    SideEffect { syncVoiceKey(voiceService, liveKey) }

    // The raw texts hold what the recognizer or session last delivered; userTranscription and
    // scholarAnswer hold what is displayed.
    val rawUserText = remember { mutableStateOf("") }
    val rawModelText = remember { mutableStateOf("") }
    // Each pair is (raw text, rewritten text) from the last rewrite that came back. captionFor
    // uses it to keep showing the rewritten prefix while newer raw text streams in.
    val fixedUser = remember { mutableStateOf("" to "") }
    val fixedModel = remember { mutableStateOf("" to "") }
    // Remembered per liveKey, so the lambda always gives the caption key for the current key; with
    // no key it gives "free|caption".
    val captionKey: () -> String = remember(liveKey) { { captionKeyFor(liveKey) } }

    // Rewrites the user's caption into the language's script once it has settled.
    LaunchedEffect(rawUserText.value) {
        val raw = rawUserText.value
        if (!CaptionScript.needsRewrite(raw, language)) return@LaunchedEffect
        // Each new raw value cancels the previous run of this effect, so the 450 ms delay works as
        // a debounce: only text unchanged for 450 ms reaches the rewrite.
        delay(450)
        val fixed = CaptionScript.rewrite(raw, language, captionKey())
        // The raw value is compared again after the rewrite, so a result for older text never
        // replaces the caption of newer text.
        if (rawUserText.value == raw) {
            if (fixed != null) writeFixedUser(fixedUser, raw to fixed)
            // Display falls back from the full rewrite to CaptionScript.quick and then to the raw
            // text. The pair is stored only when a rewrite came back, so otherwise captionFor
            // keeps using the last one that did.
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
            // The displayed answer is rebuilt from the caption text with the same order of
            // fallbacks as the user's caption.
            writeScholarAnswer(
                scholarAnswer,
                LiveVoiceScholarResult(fixed ?: CaptionScript.quick(raw, language) ?: raw)
            )
        }
    }

    // Set when a request is denied and the permission is still missing. It switches the mic card's
    // button and its action to opening the app's settings page.
    val micBlocked = remember { mutableStateOf(false) }
    // The result goes to onMicPermissionResult. A grant flips micGranted, which re-keys the
    // access, live-session, listening and greeting effects.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onMicPermissionResult(context, micGranted, micBlocked, granted)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer is removed and added again if the lifecycle owner
    // changes.
    DisposableEffect(lifecycleOwner) {
        observeLifecycleForMic(lifecycleOwner, context, micGranted)
    }

    // Filled by runListenEffect in fallback mode and null otherwise; startListening, mute, pause
    // and consultScholar all act through it.
    val inAppRecognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }

    // Resolves which key the session may use and how many free turns are left.
    LaunchedEffect(micGranted.value, accessTick.intValue, signedIn) {
        // Signed-out users are blocked before the mic check, so the sign-in card shows even
        // without permission.
        if (!signedIn) {
            access.value = VoiceAccess.SignInRequired
            return@LaunchedEffect
        }
        // Without the mic, access keeps its previous value; the effect runs again when micGranted
        // changes.
        if (!micGranted.value) return@LaunchedEffect
        (access.value as? VoiceAccess.Free)?.refund()
        // The failure flags are cleared first, so a newly saved key gets a fresh Live attempt
        // instead of staying in the fallback or showing the old error.
        liveFailed.value = false
        liveFailure.value = null
        // The key from prefs.userGeminiKey() goes into quota.begin, and its VoiceAccess result
        // sets liveKey and so the mode.
        access.value = quota.begin(prefs.userGeminiKey(), true)
        // Read after begin returns, so any change begin made to the count is included.
        freeLeft.intValue = quota.remaining()
    }

    // Keyed on permission, key and failure flag: any change first runs the previous run's
    // disposable, then tries again with the new values.
    DisposableEffect(micGranted.value, liveKey, liveFailed.value) {
        runLiveSessionEffect(
            liveKey, voiceService, language, questionText, correctAnswer, context, scope,
            micGranted, liveFailed, access, userSpeaking, orbState, rawUserText, fixedUser,
            userTranscription, rawModelText, fixedModel, scholarAnswer, micLevel, quota,
            freeLeft, liveFailure, isMuted, liveSession
        )
    }

    // Keyed on liveMode, so the in-app recognizer is created when Live turns off, for example
    // after liveFailed is set, and its disposal runs when Live turns back on.
    DisposableEffect(micGranted.value, liveMode) {
        runListenEffect(
            liveMode, liveKey, context, micGranted, scope, orbState, listenTick, rawUserText,
            fixedUser, language, userTranscription, voiceService, consultJob, inAppRecognizer,
            questionText, correctAnswer, scholarAnswer
        )
    }

    // Greeting for the non-live fallback, which still needs a key.
    LaunchedEffect(micGranted.value, liveMode) {
        // Live mode greets through its session, either with greetOnStart or with greetWithOrb.
        // Without a key no greeting is attempted.
        if (liveMode || liveKey == null) return@LaunchedEffect
        if (micGranted.value) {
            orbState.value = LiveOrbState.SPEAKING
            // The greeting's finish callback starts the first fallback listen by moving the orb to
            // LISTENING and bumping listenTick.
            voiceService.greet(
                language,
                { orbState.value = LiveOrbState.SPEAKING },
                {
                    orbState.value = LiveOrbState.LISTENING
                    listenTick.intValue = listenTick.intValue + 1
                }
            )
        } else {
            // Without permission the fallback waits paused; granting the mic re-runs this effect.
            orbState.value = LiveOrbState.PAUSED
        }
    }

    // Keyed on Unit, so this disposal runs only when the sheet leaves composition, not on mode
    // changes.
    DisposableEffect(Unit) {
        disposeConsult(voiceService, consultJob)
    }

    LaunchedEffect(orbState.value, listenTick.intValue, micGranted.value, isMuted.value) {
        // startListening also checks liveMode and liveKey itself, so in live mode or with no key
        // this effect starts nothing.
        if (orbState.value == LiveOrbState.LISTENING && !isMuted.value && micGranted.value) {
            startListening(liveMode, liveKey, isMuted, micGranted, orbState, language, context, inAppRecognizer)
        }
    }

    // Advances the status line every 1.6 s unless paused.
    LaunchedEffect(orbState.value) {
        // Every state change restarts this effect, so the status line begins again at its first
        // sentence.
        statusStep.intValue = 0
        // PAUSED has a single fixed line, so no timer runs.
        if (orbState.value == LiveOrbState.PAUSED) return@LaunchedEffect
        // Runs until orbState changes or the sheet leaves, both of which cancel it. Example: in
        // THINKING the line changes at 1.6, 3.2 and 4.8 s, then stays on the fourth line because
        // THINKING does not loop.
        while (true) {
            delay(1600)
            statusStep.intValue = statusStep.intValue + 1
        }
    }

    // userSpeaking is passed as the hearing flag, which replaces the listening lines with the
    // "hearing you" line.
    val statusText = scholarStatusLine(orbState.value, statusStep.intValue, language, userSpeaking.value)

    // onDismissRequest gets the same onDismiss callback as the close button in the body.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
        containerColor = Color(0xFF071912),
    ) {
        // Holders are passed as MutableState rather than as values, so the callbacks built in
        // sheetContent read and write the current state when tapped.
        sheetContent(
            statusText, language, liveMode, voiceService, liveKey, context, permissionLauncher,
            prefs, onSignIn, onDismiss, orbState, userTranscription, scholarAnswer, isMuted,
            micGranted, micBlocked, userSpeaking, micLevel, access, freeLeft, liveFailure,
            liveSession, consultJob, listenTick, inAppRecognizer, accessTick
        )
    }
}

/**
 * These setters let helpers outside the composable write into the holders created in
 * LiveVoiceScholarSheet.
 */
fun writeFixedUser(fixedUser: MutableState<Pair<String, String>>, value: Pair<String, String>) { fixedUser.value = value }

fun writeFixedModel(fixedModel: MutableState<Pair<String, String>>, value: Pair<String, String>) { fixedModel.value = value }

fun writeUserTranscription(userTranscription: MutableState<String>, value: String) { userTranscription.value = value }

fun writeScholarAnswer(scholarAnswer: MutableState<LiveVoiceScholarResult?>, value: LiveVoiceScholarResult) { scholarAnswer.value = value }

/**
 * Example: a key "K" gives "K|caption"; no key gives "free|caption".
 */
fun captionKeyFor(liveKey: String?): String = (liveKey ?: "free") + "|caption"

/** Passes the resolved live key to the voice service. */
fun syncVoiceKey(service: GeminiRealisticVoiceService, liveKey: String?) {
    service.keyOverride = liveKey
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
    // addObserver replays events up to the owner's current state, so an observer added while
    // resumed gets ON_RESUME at once. primed skips that first event because micGranted was already
    // read when the sheet started.
    var primed = false
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            val granted = hasMicPermission(context)
            // Later resumes, such as a return from the settings page, copy the current permission
            // into micGranted, which re-keys the effects that depend on it.
            if (primed) micGranted.value = granted
            primed = true
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Runs when the effect leaves or its owner changes, so the observer never outlives the sheet.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

// Read and write helpers for the sheet's delegated state, the caption and live-key helpers,
// and the microphone permission and lifecycle handling.

internal fun readOrbState(orbState: MutableState<LiveOrbState>): LiveOrbState = orbState.value
internal fun writeOrbState(orbState: MutableState<LiveOrbState>, value: LiveOrbState) { orbState.value = value }
internal fun readUserTranscription(userTranscription: MutableState<String>): String = userTranscription.value
internal fun readStatusStep(statusStep: MutableIntState): Int = statusStep.intValue
internal fun writeStatusStep(statusStep: MutableIntState, value: Int) { statusStep.intValue = value }
internal fun readScholarAnswer(scholarAnswer: MutableState<LiveVoiceScholarResult?>): LiveVoiceScholarResult? = scholarAnswer.value
internal fun readIsMuted(isMuted: MutableState<Boolean>): Boolean = isMuted.value
internal fun writeIsMuted(isMuted: MutableState<Boolean>, value: Boolean) { isMuted.value = value }
internal fun readListenTick(listenTick: MutableIntState): Int = listenTick.intValue
internal fun writeListenTick(listenTick: MutableIntState, value: Int) { listenTick.intValue = value }
internal fun readConsultJob(consultJob: MutableState<Job?>): Job? = consultJob.value
internal fun writeConsultJob(consultJob: MutableState<Job?>, value: Job?) { consultJob.value = value }
internal fun readMicGranted(micGranted: MutableState<Boolean>): Boolean = micGranted.value
internal fun writeMicGranted(micGranted: MutableState<Boolean>, value: Boolean) { micGranted.value = value }
internal fun readAccess(access: MutableState<VoiceAccess?>): VoiceAccess? = access.value
internal fun writeAccess(access: MutableState<VoiceAccess?>, value: VoiceAccess?) { access.value = value }
internal fun readAccessTick(accessTick: MutableIntState): Int = accessTick.intValue
internal fun writeAccessTick(accessTick: MutableIntState, value: Int) { accessTick.intValue = value }
internal fun readLiveFailure(liveFailure: MutableState<LiveFailure?>): LiveFailure? = liveFailure.value
internal fun writeLiveFailure(liveFailure: MutableState<LiveFailure?>, value: LiveFailure?) { liveFailure.value = value }
internal fun readLiveFailed(liveFailed: MutableState<Boolean>): Boolean = liveFailed.value
internal fun writeLiveFailed(liveFailed: MutableState<Boolean>, value: Boolean) { liveFailed.value = value }
internal fun readLiveSession(liveSession: MutableState<GeminiLiveSession?>): GeminiLiveSession? = liveSession.value
internal fun writeLiveSession(liveSession: MutableState<GeminiLiveSession?>, value: GeminiLiveSession?) { liveSession.value = value }
internal fun readUserSpeaking(userSpeaking: MutableState<Boolean>): Boolean = userSpeaking.value
internal fun writeUserSpeaking(userSpeaking: MutableState<Boolean>, value: Boolean) { userSpeaking.value = value }
internal fun readMicLevel(micLevel: MutableState<Float>): Float = micLevel.value
internal fun writeMicLevel(micLevel: MutableState<Float>, value: Float) { micLevel.value = value }
internal fun readFreeLeft(freeLeft: MutableIntState): Int = freeLeft.intValue
internal fun writeFreeLeft(freeLeft: MutableIntState, value: Int) { freeLeft.intValue = value }
/**
 * Unlike syncVoiceKey this takes a non-null key, so it can only set the override, never clear it.
 */
internal fun applyLiveKeyOverride(voiceService: GeminiRealisticVoiceService, liveKey: String) { voiceService.keyOverride = liveKey }
internal fun readRawUserText(rawUserText: MutableState<String>): String = rawUserText.value
internal fun writeRawUserText(rawUserText: MutableState<String>, value: String) { rawUserText.value = value }
internal fun readRawModelText(rawModelText: MutableState<String>): String = rawModelText.value
internal fun writeRawModelText(rawModelText: MutableState<String>, value: String) { rawModelText.value = value }
internal fun readFixedUser(fixedUser: MutableState<Pair<String, String>>): Pair<String, String> = fixedUser.value
internal fun readFixedModel(fixedModel: MutableState<Pair<String, String>>): Pair<String, String> = fixedModel.value
/**
 * Builds the caption shown while a full rewrite is still pending for the latest text.
 */
internal fun captionFor(language: String, raw: String, fixed: Pair<String, String>): String {
    val quick = CaptionScript.quick(raw, language)
    // A quick conversion wins when CaptionScript.quick returns one. Otherwise the last rewrite is
    // reused only if the new raw text extends the text it was made from. Example: with the pair
    // ("abc", "XYZ"), raw "abc def" gives "XYZ …", while raw "qrs" or an empty pair gives just
    // "…".
    return quick ?: if (fixed.first.isNotEmpty() && raw.startsWith(fixed.first)) "${fixed.second} …" else "…"
}
/**
 * Writes the raw text before the caption. The raw change starts the debounced rewrite effect, and
 * the caption gives an immediate provisional text.
 */
internal fun showUser(
    rawUserText: MutableState<String>,
    fixedUser: MutableState<Pair<String, String>>,
    language: String,
    userTranscription: MutableState<String>,
    text: String
) {
    writeRawUserText(rawUserText, text)
    writeUserTranscription(userTranscription, captionFor(language, text, readFixedUser(fixedUser)))
}
/**
 * Each chunk of model text replaces the answer with a provisional result, and the rewrite effect
 * replaces it again once the text has settled.
 */
internal fun showModel(
    rawModelText: MutableState<String>,
    fixedModel: MutableState<Pair<String, String>>,
    language: String,
    scholarAnswer: MutableState<LiveVoiceScholarResult?>,
    text: String
) {
    writeRawModelText(rawModelText, text)
    writeScholarAnswer(scholarAnswer, LiveVoiceScholarResult(captionFor(language, text, readFixedModel(fixedModel))))
}
internal fun readInAppRecognizer(inAppRecognizer: MutableState<SpeechRecognizer?>): SpeechRecognizer? = inAppRecognizer.value
internal fun writeInAppRecognizer(inAppRecognizer: MutableState<SpeechRecognizer?>, value: SpeechRecognizer?) { inAppRecognizer.value = value }
/**
 * A resolved liveKey always wins; otherwise the user's key from VoiceKeys is used, and failing
 * that VoiceKeys.builtIn().
 */
internal fun resolveLiveKey(liveKey: String?): String? = liveKey ?: VoiceKeys.userKey ?: VoiceKeys.builtIn()
internal fun readMicBlocked(micBlocked: MutableState<Boolean>): Boolean = micBlocked.value
internal fun writeMicBlocked(micBlocked: MutableState<Boolean>, value: Boolean) { micBlocked.value = value }

// Bump the listen tick after a delay, but only if the orb is still listening.
internal fun restartListening(scope: CoroutineScope, orbState: MutableState<LiveOrbState>, listenTick: MutableIntState, delayMs: Long) {
    // When this runs in the sheet's rememberCoroutineScope, leaving the sheet cancels a pending
    // restart along with the scope.
    scope.launch {
        delay(delayMs)
        // Checked after the delay, so a move to THINKING, SPEAKING or PAUSED meanwhile drops the
        // bump instead of reopening the mic.
        if (readOrbState(orbState) == LiveOrbState.LISTENING) writeListenTick(listenTick, readListenTick(listenTick) + 1)
    }
}

// ── Consult Gemini scholar with the current student query (text path) ──────────
internal fun consultScholar(voiceService: GeminiRealisticVoiceService, scope: CoroutineScope, consultJob: MutableState<Job?>, inAppRecognizer: MutableState<SpeechRecognizer?>,
    questionText: String, correctAnswer: String, language: String, orbState: MutableState<LiveOrbState>,
    listenTick: MutableIntState, scholarAnswer: MutableState<LiveVoiceScholarResult?>, query: String) {
    // Audio, any earlier consult and the open recognizer are stopped first, so the new question
    // does not overlap the old answer and the recognizer is not left listening while the consult
    // runs.
    voiceService.stopAudio()
    readConsultJob(consultJob)?.cancel()
    readInAppRecognizer(inAppRecognizer)?.cancel()
    // The job is stored right after launch, so stop, pause and the disposal helper can cancel it
    // while it runs.
    val job = scope.launch {
        // THINKING lasts until playback starts. The callbacks then move the orb to SPEAKING and,
        // when playback ends, to LISTENING with a listenTick bump that reopens the mic.
        writeOrbState(orbState, LiveOrbState.THINKING)
        val result = voiceService.consultAndSpeak(
            questionText = questionText,
            correctAnswer = correctAnswer,
            userQuery = query,
            language = language,
            onPlaybackStarted = { writeOrbState(orbState, LiveOrbState.SPEAKING) },
            onPlaybackFinished = {
                writeOrbState(orbState, LiveOrbState.LISTENING)
                writeListenTick(listenTick, readListenTick(listenTick) + 1)
            }
        )
        // The result replaces the displayed answer once consultAndSpeak returns.
        writeScholarAnswer(scholarAnswer, result)
    }
    writeConsultJob(consultJob, job)
}

// Start in-app recognition when live mode is off, the mic is open and the orb is listening.
internal fun startListening(liveMode: Boolean, liveKey: String?, isMuted: MutableState<Boolean>, micGranted: MutableState<Boolean>,
    orbState: MutableState<LiveOrbState>, language: String, context: Context, inAppRecognizer: MutableState<SpeechRecognizer?>) {
    // All conditions are checked again here because toggleMute, togglePause and the listening
    // effect call this without checking them. In live mode, with no key, while muted, without
    // permission or outside LISTENING, nothing starts.
    if (!liveMode && liveKey != null && !readIsMuted(isMuted) && readMicGranted(micGranted) && readOrbState(orbState) == LiveOrbState.LISTENING) {
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Locale per app language; any other code uses en-IN.
                val locale = when (language) {
                    "ur" -> "ur-PK"
                    "hi" -> "hi-IN"
                    else -> "en-IN"
                }
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
                // Partial results are requested, so the recognizer can report text before its
                // final result.
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Only the single best match is requested.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
                // Silence lengths after which the recognizer treats input as complete
                putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1000L)
                putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 800L)
            }
            // Cancelling first ends any listen already in progress, so the new start does not
            // collide with it on the same recognizer.
            readInAppRecognizer(inAppRecognizer)?.cancel()
            // When no recognizer exists, as in live mode or when recognition is unavailable,
            // nothing starts.
            readInAppRecognizer(inAppRecognizer)?.startListening(intent)
        } catch (e: Exception) {
            // Failures are printed and swallowed, so a recognizer error does not take down the
            // sheet, and the orb stays in LISTENING.
            e.printStackTrace()
        }
    }
}

// Starts the live voice session when the mic is granted, a key is present and Live hasn't failed.
internal fun DisposableEffectScope.runLiveSessionEffect(
    liveKey: String?, voiceService: GeminiRealisticVoiceService, language: String, questionText: String, correctAnswer: String,
    context: Context, scope: CoroutineScope, micGranted: MutableState<Boolean>, liveFailed: MutableState<Boolean>,
    access: MutableState<VoiceAccess?>, userSpeaking: MutableState<Boolean>, orbState: MutableState<LiveOrbState>,
    rawUserText: MutableState<String>, fixedUser: MutableState<Pair<String, String>>, userTranscription: MutableState<String>,
    rawModelText: MutableState<String>, fixedModel: MutableState<Pair<String, String>>, scholarAnswer: MutableState<LiveVoiceScholarResult?>,
    micLevel: MutableState<Float>, quota: VoiceQuota, freeLeft: MutableIntState, liveFailure: MutableState<LiveFailure?>,
    isMuted: MutableState<Boolean>, liveSession: MutableState<GeminiLiveSession?>,
): DisposableEffectResult {
    // Lets the returned disposable see the session started here; the ref stays empty when none is
    // started.
    val sessionRef = Ref.ObjectRef<GeminiLiveSession?>()
    val current = readAccess(access)
    // All four must hold. A null access means the first access resolution has not finished yet.
    if (readMicGranted(micGranted) && liveKey != null && !readLiveFailed(liveFailed) && current != null) {
        // Checked before the session is built: with a cached greeting the session is told not to
        // greet on start, and the local greeting plays instead.
        val greetingCached = voiceService.hasCachedGreeting(language)
        // A pre-warmed socket is reused when one matches; otherwise a fresh client is built.
        val client = LiveWarmup.claim(liveKey, language, questionText, VoiceConfig.voice)
            ?: LiveClient(liveKey, language, questionText, correctAnswer, VoiceConfig.voice)
        // The listener receives the state holders, the scope and the quota, so session events can
        // update captions, the orb, the free counter and the failure flags without going back
        // through the composable.
        val listener = LiveSessionListener(
            userSpeaking, orbState, rawUserText, fixedUser, language, userTranscription, rawModelText, fixedModel,
            scholarAnswer, micLevel, current, scope, quota, freeLeft, liveFailure, liveFailed,
        )
        val session = GeminiLiveSession(context, client, language, listener, greetOnStart = !greetingCached)
        sessionRef.element = session
        // The current mute setting is applied before start, so a session restarted while muted
        // stays muted.
        session.muted = readIsMuted(isMuted)
        // Published so the stop, mute and pause buttons can reach this session.
        writeLiveSession(liveSession, session)
        // THINKING is shown at once, before start() is called.
        writeOrbState(orbState, LiveOrbState.THINKING)
        session.start()
        // A cached greeting plays locally while the mic is held.
        if (greetingCached) {
            // holdMic is set before the greeting coroutine launches; greetWithOrb gets the session
            // through a ref, together with the orb state.
            session.holdMic = true
            val greeted = Ref.ObjectRef<GeminiLiveSession>().apply { element = session }
            scope.launch { greetWithOrb(voiceService, language, orbState, greeted) }
        }
    }
    // A disposable is returned even when nothing started, since DisposableEffect always needs one.
    return LiveSessionDisposable(sessionRef, liveSession)
}

// Builds the in-app speech recognizer when Live is off and recognition is available.
internal fun DisposableEffectScope.runListenEffect(
    liveMode: Boolean, liveKey: String?, context: Context, micGranted: MutableState<Boolean>, scope: CoroutineScope,
    orbState: MutableState<LiveOrbState>, listenTick: MutableIntState, rawUserText: MutableState<String>,
    fixedUser: MutableState<Pair<String, String>>, language: String, userTranscription: MutableState<String>,
    voiceService: GeminiRealisticVoiceService, consultJob: MutableState<Job?>, inAppRecognizer: MutableState<SpeechRecognizer?>,
    questionText: String, correctAnswer: String, scholarAnswer: MutableState<LiveVoiceScholarResult?>,
): DisposableEffectResult {
    val recognizerRef = Ref.ObjectRef<SpeechRecognizer?>()
    // The recognizer exists only in fallback mode: permission granted, Live off, a key present and
    // the platform reporting speech recognition as available.
    if (readMicGranted(micGranted) && !liveMode && liveKey != null && SpeechRecognizer.isRecognitionAvailable(context)) {
        // The listener gets the consult inputs and the shared state, so recognized speech can be
        // shown and sent to the scholar without going back through the composable.
        recognizerRef.element = SpeechRecognizer.createSpeechRecognizer(context).apply {
            setRecognitionListener(
                LiveVoiceScholarRecognitionListener(
                    micGranted, scope, orbState, listenTick, rawUserText, fixedUser, language, userTranscription,
                    voiceService, consultJob, inAppRecognizer, questionText, correctAnswer, scholarAnswer,
                )
            )
        }
    }
    // Written even when null, so a recognizer from an earlier run is no longer reachable through
    // the state once Live turns on.
    writeInAppRecognizer(inAppRecognizer, recognizerRef.element)
    return InAppRecognizerDisposable(recognizerRef, inAppRecognizer)
}

// Cancels a consult still running when the sheet leaves composition, and releases the voice.
internal fun DisposableEffectScope.disposeConsult(
    voiceService: GeminiRealisticVoiceService,
    consultJob: MutableState<Job?>,
): DisposableEffectResult = ConsultJobDisposable(voiceService, consultJob)

// Content column of the live voice scholar sheet: reads the shared state, builds the button
// handlers (stop, mute, pause, microphone permission or settings, access actions) and passes
// them to the voice body.
@Composable
fun ColumnScope.sheetContent(
    statusText: String,
    language: String,
    liveMode: Boolean,
    voiceService: GeminiRealisticVoiceService,
    liveKey: String?,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    prefs: UserPreferences,
    onSignIn: () -> Unit,
    onDismiss: () -> Unit,
    orbStateDelegate: MutableState<LiveOrbState>,
    userTranscriptionDelegate: MutableState<String>,
    scholarAnswerDelegate: MutableState<LiveVoiceScholarResult?>,
    isMutedDelegate: MutableState<Boolean>,
    micGrantedDelegate: MutableState<Boolean>,
    micBlockedDelegate: MutableState<Boolean>,
    userSpeakingDelegate: MutableState<Boolean>,
    micLevelDelegate: MutableState<Float>,
    accessDelegate: MutableState<VoiceAccess?>,
    freeLeftDelegate: MutableIntState,
    liveFailureDelegate: MutableState<LiveFailure?>,
    liveSessionDelegate: MutableState<GeminiLiveSession?>,
    consultJobDelegate: MutableState<Job?>,
    listenTickDelegate: MutableIntState,
    inAppRecognizerDelegate: MutableState<SpeechRecognizer?>,
    accessTickDelegate: MutableIntState,
) {
    var orbState by orbStateDelegate
    val userTranscription by userTranscriptionDelegate
    val scholarAnswer by scholarAnswerDelegate
    var isMuted by isMutedDelegate
    val micGranted by micGrantedDelegate
    val micBlocked by micBlockedDelegate
    val userSpeaking by userSpeakingDelegate
    val micLevel by micLevelDelegate
    val access by accessDelegate
    val freeLeft by freeLeftDelegate
    val liveFailure by liveFailureDelegate
    val liveSession by liveSessionDelegate
    val consultJob by consultJobDelegate
    var listenTick by listenTickDelegate
    val inAppRecognizer by inAppRecognizerDelegate
    var accessTick by accessTickDelegate
    // This local lambda shadows the top-level function and captures this composition's mode, key,
    // language and context.
    val startListening: () -> Unit = {
        startListening(liveMode, liveKey, isMutedDelegate, micGrantedDelegate, orbStateDelegate, language, context, inAppRecognizerDelegate)
    }

    // Read from VoiceKeys on each composition and passed to the key editor as its has-key flag.
    val hasUserKey = !VoiceKeys.userKey.isNullOrBlank()

    // liveSession and consultJob are delegated locals, so the remembered lambda reads their
    // current values when tapped, not those from when it was made. It is reached by tapping the
    // orb, which is enabled only in SPEAKING and THINKING.
    val stopPlayback: () -> Unit = remember(liveMode, voiceService) {
        {
            // In live mode the session is interrupted and orbState is not changed here. In the
            // fallback the consult is cancelled and listening restarts by moving to LISTENING and
            // bumping listenTick.
            if (liveMode) {
                voiceService.stopAudio()
                liveSession?.interrupt()
            } else {
                voiceService.stopAudio()
                consultJob?.cancel()
                orbState = LiveOrbState.LISTENING
                listenTick++
            }
        }
    }

    // The keys are the values the local startListening captures, so this lambda is rebuilt
    // whenever any of them changes.
    val toggleMute: () -> Unit = remember(liveMode, liveKey, language, context) {
        {
            // Mute is written to the live session too. In the fallback, muting stops the
            // recognizer, and unmuting while LISTENING reopens it at once instead of waiting for
            // the next tick.
            isMuted = !isMuted
            liveSession?.muted = isMuted
            if (isMuted) {
                inAppRecognizer?.stopListening()
            } else if (orbState == LiveOrbState.LISTENING) {
                startListening()
            }
        }
    }

    val togglePause: () -> Unit = remember(liveMode, liveKey, language, context, voiceService) {
        {
            // Resuming goes straight to LISTENING, unpauses the session and reopens the mic; the
            // listening effect also sees the new state.
            if (orbState == LiveOrbState.PAUSED) {
                orbState = LiveOrbState.LISTENING
                liveSession?.applyPaused(false)
                startListening()
            } else {
                // Pausing tells the session first, then stops everything else in flight: audio,
                // consult and recognizer. Entering PAUSED also halts the status timer.
                liveSession?.applyPaused(true)
                orbState = LiveOrbState.PAUSED
                voiceService.stopAudio()
                consultJob?.cancel()
                inAppRecognizer?.cancel()
            }
        }
    }

    val requestOrOpenSettings: () -> Unit = remember(context, permissionLauncher) {
        {
            // micBlocked is read when the button is tapped, so the same remembered lambda requests
            // the permission or opens settings as the current state requires.
            if (micBlocked) {
                // The permission can no longer be requested, so open the app's settings page instead.
                val settings = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
                // Activity.
                context.startActivity(settings)
            } else {
                // The answer comes back through the launcher to onMicPermissionResult.
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    // Both access actions update the preferences and bump the tick so access is re-read.
    val saveVoiceKey: suspend (String) -> Unit = remember(prefs) {
        { key -> saveVoiceKey(key, prefs, accessTickDelegate) }
    }

    val removeVoiceKey: suspend () -> Unit = remember(prefs) {
        { clearVoiceKey(prefs, accessTickDelegate) }
    }

    // Arguments are positional, so their order must match ScholarVoiceBody's parameters:
    // stopPlayback becomes onOrbTap and requestOrOpenSettings becomes onAllowMic.
    ScholarVoiceBody(
        orbState,
        statusText,
        language,
        userTranscription,
        scholarAnswer,
        isMuted,
        micGranted,
        micBlocked,
        userSpeaking,
        micLevel,
        access,
        freeLeft,
        liveFailure,
        hasUserKey,
        stopPlayback,
        toggleMute,
        togglePause,
        requestOrOpenSettings,
        saveVoiceKey,
        removeVoiceKey,
        onSignIn,
        onDismiss
    )
}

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
    val isUrdu = language == "ur"
    val sounds = LocalQuizSounds.current
    
    // ─── Micro-animations for the interactive orb ───
    val infiniteTransition = rememberInfiniteTransition(label = "orb_anim")
    
    // Each state's peak scale, reached from 0.95 and back. Example: SPEAKING swings between 0.95
    // and 1.28, 550 ms each way, while PAUSED barely moves, from 0.95 to 0.98 over 1500 ms.
    val pulseTarget = when (orbState) {
        LiveOrbState.THINKING -> 1.08f
        LiveOrbState.SPEAKING -> 1.28f
        LiveOrbState.LISTENING -> 1.12f
        LiveOrbState.PAUSED -> 0.98f
    }
    
    val pulseDuration = when (orbState) {
        LiveOrbState.THINKING -> 400
        LiveOrbState.SPEAKING -> 550
        LiveOrbState.LISTENING -> 850
        LiveOrbState.PAUSED -> 1500
    }
    
    // Only the ring canvas is scaled by this value; the core orb keeps its size.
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

    // Taps anywhere in the body go through tapClickSound with the sound manager.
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
                                // The status dot uses the same teal and gold as the orb for
                                // LISTENING and SPEAKING, so the header and orb agree.
                                LiveOrbState.LISTENING -> TealAccent
                                LiveOrbState.THINKING -> Color(0xFF60A5FA)
                                LiveOrbState.SPEAKING -> GoldAccent
                                LiveOrbState.PAUSED -> Color(0xFFF97316)
                            }
                        )
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The Urdu title is set larger, 17 sp against 15 sp, for the Nastaliq family.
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
                val w = size.width
                val h = size.height
                // In the 230 dp box m is 230 dp, so before scaling the outer ring sits at 115 − 12
                // = 103 dp and the inner ring at 87 dp, both outside the 75 dp radius of the 150
                // dp core orb.
                val m = kotlin.math.min(w, h)

                // Mic amplitude drives the rings while the user speaks;
                // other states use a fixed level
                val activeIntensity = if (orbState == LiveOrbState.LISTENING) {
                    // While the user speaks, micLevel, as stored through the session listener,
                    // becomes the intensity directly, so a higher level widens and brightens the
                    // outer ring.
                    if (userSpeaking) micLevel else 0.1f
                } else {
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
                    // THINKING shows a spinner in place of an icon, so the icon choice below only
                    // matters for the other three states.
                    if (orbState == LiveOrbState.THINKING) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(34.dp),
                            color = Color.White,
                            strokeWidth = 2.5.dp
                        )
                    } else {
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

        // The status text below crossfades each time the timer changes it, and minLines and
        // maxLines of 2 keep its height fixed, so the layout does not jump between one- and
        // two-line messages.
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
            // The order decides which message wins. Sign-in comes first, even without the mic;
            // then a missing mic shows no message, since the permission card covers it; then
            // quota, missing key and Live failures. Example: Free access with liveFailure KEY
            // shows the key-rejected text.
            access is VoiceAccess.SignInRequired -> when {
                language == "ur" -> "اے آئی اسکالر سے بات کرنے کے لیے گوگل سے سائن اِن کریں۔"
                language == "hi" -> "एआई विद्वान से बात करने के लिए Google से साइन इन करें।"
                else -> "Sign in with Google to talk to the AI scholar."
            }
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
            // Live failures only reach this point when access is OwnKey, Free or still null.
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

        // The card scrolls its own content, separate from the conversation area below.
        if (blockMessage != null) {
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
                // Sign-in gets the Google button; every other block offers the key editor, whose
                // save and remove go to the key actions built in sheetContent.
                if (access is VoiceAccess.SignInRequired) {
                    GoogleSignInButton(
                        language = language,
                        onClick = onSignIn,
                        modifier = Modifier.testTag("voice_sign_in_button")
                    )
                } else {
                    ApiKeyEditor(
                        language = language,
                        hasKey = hasUserKey,
                        onSave = onSaveKey,
                        onRemove = onRemoveKey,
                        onDark = true
                    )
                }
            }
        }

        // The microphone-permission card is shown whenever the mic is not granted,
        // except under the sign-in prompt.
        if (!micGranted && access !is VoiceAccess.SignInRequired) {
            MicPermissionCard(
                language = language,
                blocked = micBlocked,
                onAllow = onAllowMic
            )
        }

        // The conversation column below takes the remaining height through weight(1f) and scrolls,
        // so the controls stay at the bottom.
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
                // Shown only when the caption is not blank, so the initial empty string hides this
                // card.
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
                        // A label per language, followed by the current provisional or rewritten
                        // caption.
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
                // The text changes as provisional and rewritten captions replace scholarAnswer.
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
                    FlowRow(
                        horizontalArrangement = Arrangement.Center,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // One source chip per citation
                        scholarAnswer.citations.forEach { citation ->
                            Text(
                                text = citation,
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

        // The bottom row holds mute, pause or resume, and end; the middle button is larger, 72 dp
        // against 54 dp.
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
                // The mute button turns red and shows MicOff while muted.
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
                            // While paused the button turns gold and shows PlayArrow, since
                            // pressing it resumes.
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
                // The close button calls onDismiss directly, the same callback the sheet uses when
                // dismissed.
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

// Play icon while paused, pause icon otherwise.
@Composable
private fun pauseResumeIcon(orbState: LiveOrbState) {
    // Same icon choice as the pause button, at 36 dp and with a content description.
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
internal fun MicPermissionCard(language: String, blocked: Boolean, onAllow: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.10f),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Explanatory text per language; any code other than "ur" or "hi" gets English.
            val copy = if (language == "ur") "اسکالر سے بات کرنے کے لیے مائیکروفون کی اجازت درکار ہے۔"
            else if (language == "hi") "विद्वान से बात करने के लिए माइक्रोफ़ोन की अनुमति चाहिए।"
            else "Microphone access is needed to talk with the scholar."
            Text(
                copy, color = Color.White,
                fontSize = if (language == "ur") 18.sp else 14.sp,
                fontFamily = if (language == "ur") JameelNooriNastaliqFamily else if (language == "hi") NotoSansDevanagariFamily else PlusJakartaSansFamily,
                textAlign = TextAlign.Center,
                lineHeight = if (language == "ur") 34.sp else 20.sp,
            )
            Spacer(Modifier.height(10.dp))
            // The label follows blocked, matching requestOrOpenSettings, which opens settings when
            // micBlocked is set and requests the permission otherwise.
            Button(
                onClick = onAllow,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryGreen, contentColor = Color.White),
            ) {
                Text(
                    if (language == "ur") (if (blocked) "سیٹنگز کھولیں" else "اجازت دیں")
                    else if (language == "hi") (if (blocked) "सेटिंग्स खोलें" else "अनुमति दें")
                    else (if (blocked) "Open settings" else "Allow microphone"),
                    fontWeight = FontWeight.Bold,
                    fontFamily = if (language == "ur") JameelNooriNastaliqFamily else if (language == "hi") NotoSansDevanagariFamily else PlusJakartaSansFamily,
                )
            }
        }
    }
}
