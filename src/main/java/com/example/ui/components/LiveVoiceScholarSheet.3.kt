package com.example.ui.components

import android.Manifest
import android.app.Activity
import android.content.Context
import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.ai.CaptionScript
import com.example.ai.GeminiLiveSession
import com.example.ai.GeminiRealisticVoiceService
import com.example.ai.LiveFailure
import com.example.ai.LiveVoiceScholarResult
import com.example.ai.VoiceAccess
import com.example.ai.VoiceKeys
import com.example.ui.screens.hasMicPermission
import kotlinx.coroutines.Job

// Read and write helpers for the sheet's delegated state, the caption and live-key helpers,
// and the microphone permission and lifecycle handling.

private fun readOrbState(orbState: MutableState<LiveOrbState>): LiveOrbState = orbState.value
/**
 * Each helper only reads or assigns the holder's value, so a write notifies readers exactly as a
 * direct assignment would.
 */
private fun writeOrbState(orbState: MutableState<LiveOrbState>, value: LiveOrbState) { orbState.value = value }
private fun readUserTranscription(userTranscription: MutableState<String>): String = userTranscription.value
private fun writeUserTranscription(userTranscription: MutableState<String>, value: String) { userTranscription.value = value }
private fun readStatusStep(statusStep: MutableIntState): Int = statusStep.intValue
private fun writeStatusStep(statusStep: MutableIntState, value: Int) { statusStep.intValue = value }
private fun readScholarAnswer(scholarAnswer: MutableState<LiveVoiceScholarResult>): LiveVoiceScholarResult = scholarAnswer.value
private fun writeScholarAnswer(scholarAnswer: MutableState<LiveVoiceScholarResult>, value: LiveVoiceScholarResult) { scholarAnswer.value = value }
private fun readIsMuted(isMuted: MutableState<Boolean>): Boolean = isMuted.value
private fun writeIsMuted(isMuted: MutableState<Boolean>, value: Boolean) { isMuted.value = value }
private fun readListenTick(listenTick: MutableIntState): Int = listenTick.intValue
private fun writeListenTick(listenTick: MutableIntState, value: Int) { listenTick.intValue = value }
private fun readConsultJob(consultJob: MutableState<Job?>): Job? = consultJob.value
private fun writeConsultJob(consultJob: MutableState<Job?>, value: Job?) { consultJob.value = value }
private fun readMicGranted(micGranted: MutableState<Boolean>): Boolean = micGranted.value
private fun writeMicGranted(micGranted: MutableState<Boolean>, value: Boolean) { micGranted.value = value }
private fun readAccess(access: MutableState<VoiceAccess?>): VoiceAccess? = access.value
private fun writeAccess(access: MutableState<VoiceAccess?>, value: VoiceAccess?) { access.value = value }
private fun readAccessTick(accessTick: MutableIntState): Int = accessTick.intValue
private fun writeAccessTick(accessTick: MutableIntState, value: Int) { accessTick.intValue = value }
private fun readLiveFailure(liveFailure: MutableState<LiveFailure?>): LiveFailure? = liveFailure.value
private fun writeLiveFailure(liveFailure: MutableState<LiveFailure?>, value: LiveFailure?) { liveFailure.value = value }
private fun readLiveFailed(liveFailed: MutableState<Boolean>): Boolean = liveFailed.value
private fun writeLiveFailed(liveFailed: MutableState<Boolean>, value: Boolean) { liveFailed.value = value }
private fun readLiveSession(liveSession: MutableState<GeminiLiveSession?>): GeminiLiveSession? = liveSession.value
private fun writeLiveSession(liveSession: MutableState<GeminiLiveSession?>, value: GeminiLiveSession?) { liveSession.value = value }
private fun readUserSpeaking(userSpeaking: MutableState<Boolean>): Boolean = userSpeaking.value
private fun writeUserSpeaking(userSpeaking: MutableState<Boolean>, value: Boolean) { userSpeaking.value = value }
private fun readMicLevel(micLevel: MutableState<Float>): Float = micLevel.value
private fun writeMicLevel(micLevel: MutableState<Float>, value: Float) { micLevel.value = value }
private fun readFreeLeft(freeLeft: MutableIntState): Int = freeLeft.intValue
private fun writeFreeLeft(freeLeft: MutableIntState, value: Int) { freeLeft.intValue = value }
private fun applyLiveKeyOverride(voiceService: GeminiRealisticVoiceService, liveKey: String) { voiceService.setKeyOverride(liveKey) }
private fun readRawUserText(rawUserText: MutableState<String>): String = rawUserText.value
private fun writeRawUserText(rawUserText: MutableState<String>, value: String) { rawUserText.value = value }
private fun readRawModelText(rawModelText: MutableState<String>): String = rawModelText.value
private fun writeRawModelText(rawModelText: MutableState<String>, value: String) { rawModelText.value = value }
private fun readFixedUser(fixedUser: MutableState<Pair<String, String>>): Pair<String, String> = fixedUser.value
private fun writeFixedUser(fixedUser: MutableState<Pair<String, String>>, value: Pair<String, String>) { fixedUser.value = value }
private fun readFixedModel(fixedModel: MutableState<Pair<String, String>>): Pair<String, String> = fixedModel.value
private fun writeFixedModel(fixedModel: MutableState<Pair<String, String>>, value: Pair<String, String>) { fixedModel.value = value }
private fun captionFor(language: String, raw: String, fixed: Pair<String, String>): String {
    val quick = CaptionScript.quick(raw, language)
    // A quick caption wins; otherwise the fixed text is shown only when the raw text still begins
    // with its source. The isNotEmpty check matters because every string starts with "", so an
    // empty pair would otherwise match any input. For example, with fixed = ("abc", "ABC"), raw
    // "abcdef" and no quick result, this gives "ABC …", while raw "xyz" gives "…".
    return quick ?: if (fixed.first.isNotEmpty() && raw.startsWith(fixed.first)) "${fixed.second} …" else "…"
}
private fun showUser(
    rawUserText: MutableState<String>,
    fixedUser: MutableState<Pair<String, String>>,
    language: String,
    userTranscription: MutableState<String>,
    text: String
) {
    // The raw text is kept next to the displayed caption, because the caption may be only a
    // placeholder.
    writeRawUserText(rawUserText, text)
    writeUserTranscription(userTranscription, captionFor(language, text, readFixedUser(fixedUser)))
}
private fun showModel(
    rawModelText: MutableState<String>,
    fixedModel: MutableState<Pair<String, String>>,
    language: String,
    scholarAnswer: MutableState<LiveVoiceScholarResult>,
    text: String
) {
    // Same split as showUser: the raw model text is stored, and the answer shown carries only the
    // derived caption.
    writeRawModelText(rawModelText, text)
    writeScholarAnswer(scholarAnswer, LiveVoiceScholarResult(captionFor(language, text, readFixedModel(fixedModel))))
}
private fun readInAppRecognizer(inAppRecognizer: MutableState<SpeechRecognizer?>): SpeechRecognizer? = inAppRecognizer.value
private fun writeInAppRecognizer(inAppRecognizer: MutableState<SpeechRecognizer?>, value: SpeechRecognizer?) { inAppRecognizer.value = value }
/**
 * Key precedence is the explicit key first, then the user's stored key, then the built-in one.
 */
private fun resolveLiveKey(liveKey: String?): String = liveKey ?: VoiceKeys.userKey ?: VoiceKeys.builtIn()
private fun readMicBlocked(micBlocked: MutableState<Boolean>): Boolean = micBlocked.value
private fun writeMicBlocked(micBlocked: MutableState<Boolean>, value: Boolean) { micBlocked.value = value }
private fun onMicPermissionResult(
    context: Context,
    micGranted: MutableState<Boolean>,
    micBlocked: MutableState<Boolean>,
    granted: Boolean
) {
    writeMicGranted(micGranted, granted)
    if (!granted) {
        val activity = context as? Activity
        // Blocked is set only after a denial for which Android no longer wants a rationale shown,
        // so a plain first denial does not count. A context that is not an Activity cannot be
        // asked, so it never marks the microphone as blocked.
        writeMicBlocked(micBlocked, activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
    }
}
private fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    micGranted: MutableState<Boolean>
): DisposableEffectResult {
    // The permission is re-read on every resume because it can be granted or revoked in system
    // settings while the sheet is in the background.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) writeMicGranted(micGranted, hasMicPermission(context))
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from writing to micGranted after the effect leaves
    // composition.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}
