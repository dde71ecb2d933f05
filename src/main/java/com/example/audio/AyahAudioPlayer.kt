package com.example.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.example.ai.GeminiRealisticVoiceService
import com.example.data.model.QuestionSource
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Plays an ayah as **recitation first, then its translation**.
 *
 * Flow per card tap:
 *   1. download + play the recitation mp3
 *   2. play the translation: downloaded translation audio for Urdu/Hindi,
 *      otherwise (or when that download fails) Gemini TTS in the user's language
 *
 * Downloaded files are cached under cacheDir/ayah/ so the second play is instant.
 */
class AyahAudioPlayer(
    private val context: Context,
    private val onActiveChanged: (Boolean) -> Unit = {}
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val cacheDir: File = File(context.cacheDir, "ayah").apply { mkdirs() }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val _state = MutableStateFlow(AyahPlaybackState.IDLE)
    val state: StateFlow<AyahPlaybackState> = _state.asStateFlow()

    /** Key of the card that is currently loading/playing ("surah:ayah"), null when idle. */
    private val _playingKey = MutableStateFlow<String?>(null)
    val playingKey: StateFlow<String?> = _playingKey.asStateFlow()

    // Created on first use so release() never forces creation.
    private var speakerInstance: GeminiRealisticVoiceService? = null
    private val speaker: GeminiRealisticVoiceService
        get() = speakerInstance
            ?: GeminiRealisticVoiceService(context).also { speakerInstance = it }

    private var job: Job? = null
    private var runId = 0

    // For example, surah 2, ayah 255 gives "2:255".
    fun keyOf(source: QuestionSource): String = "${source.surah}:${source.ayah}"

    /** Toggle: tapping the same card while it plays stops it. */
    fun toggle(source: QuestionSource, language: String) {
        // Matching by key means tapping the same card while it is still loading also stops it.
        if (_playingKey.value == keyOf(source)) stop() else play(source, language)
    }

    fun play(source: QuestionSource, language: String) {
        // Sources without a surah or ayah number are ignored.
        val surah = source.surah ?: return
        val ayah = source.ayah ?: return

        stop() // also increments runId → marks any older job stale
        // stop() has just incremented runId, so this run gets a fresh id. Only the run whose id
        // still matches may reset the shared state in its finally block.
        val myRun = ++runId
        _playingKey.value = keyOf(source)
        _state.value = AyahPlaybackState.LOADING
        onActiveChanged(true)

        job = scope.launch {
            try {
                // 1) Recitation first.
                download(AyahAudioUrls.recitation(surah, ayah), "ar_${surah}-${ayah}.mp3")?.let { f ->
                    _state.value = AyahPlaybackState.RECITING
                    playFile(f)
                }
                // 2) Translation: downloaded audio for Urdu/Hindi, Gemini TTS for everything else.
                _state.value = AyahPlaybackState.LOADING
                speakTranslation(source, surah, ayah, language)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from stop() ends the coroutine, instead of being
                // logged as a playback failure.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Ayah playback failed: ${e.message}")
            } finally {
                // Only reset shared state if no newer play() call has taken over.
                if (myRun == runId) {
                    _state.value = AyahPlaybackState.IDLE
                    _playingKey.value = null
                    onActiveChanged(false)
                }
            }
        }
    }

    /**
     * Urdu/Hindi play the downloaded translation audio; every other language
     * (or a failed download) is spoken by Gemini in the given language.
     */
    private suspend fun speakTranslation(
        source: QuestionSource, surah: Int, ayah: Int, language: String
    ) {
        if (language == "ur" || language == "hi") {
            download(AyahAudioUrls.urduTranslation(surah, ayah), "ur_${surah}-${ayah}.mp3")
                ?.let {
                    _state.value = AyahPlaybackState.TRANSLATION
                    playFile(it)
                    // This is a non-local return through the inline let, so translation TTS is
                    // skipped when the downloaded audio played.
                    return
                }
            // download failed → fall through to Gemini TTS
        }
        // A source with no translation in this language ends playback after the recitation.
        val text = source.localizedTranslation(language) ?: return
        val done = CompletableDeferred<Unit>()
        // The cache name includes language and verse, e.g. "tts_en_2-255.pcm" for English 2:255.
        val ttsCacheFile = File(cacheDir, "tts_${language}_${surah}-${ayah}.pcm")
        // This job is launched in the outer scope, not as a child of the play job, so cancelling
        // the play job does not stop it. The finally block below cancels it explicitly.
        val job = scope.launch(Dispatchers.IO) {
            speaker.speakText(
                text,
                language = language,
                onStarted = { _state.value = AyahPlaybackState.TRANSLATION },
                onFinished = { done.complete(Unit) },
                cacheFile = ttsCacheFile
            )
            // Safety net if Gemini failed without firing callbacks.
            done.complete(Unit)
        }
        try {
            done.await()
        } finally {
            job.cancel() // stop synthesis and playback when finished or cancelled early
            speakerInstance?.stopAudio()
        }
    }

    /** Warm the cache for every Quran ayah in a batch of cards. */
    fun prefetch(sources: List<QuestionSource>, language: String) {
        scope.launch(Dispatchers.IO) {
            // Failures only log and return null, so one bad ayah does not stop the batch. stop()
            // does not cancel prefetching.
            sources.filter { it.type == "quran" }.forEach { s ->
                val surah = s.surah ?: return@forEach
                val ayah = s.ayah ?: return@forEach
                download(AyahAudioUrls.recitation(surah, ayah), "ar_${surah}-${ayah}.mp3")
                if (language == "ur" || language == "hi") {
                    download(AyahAudioUrls.urduTranslation(surah, ayah), "ur_${surah}-${ayah}.mp3")
                }
            }
        }
    }

    fun stop() {
        runId++
        job?.cancel()
        job = null
        // Speech from the voice service is stopped separately from the job.
        try { speakerInstance?.stopAudio() } catch (_: Exception) {}
        // Only notify when something was active, so repeated stop() calls fire
        // onActiveChanged(false) at most once.
        if (_state.value != AyahPlaybackState.IDLE) {
            _state.value = AyahPlaybackState.IDLE
            _playingKey.value = null
            onActiveChanged(false)
        }
    }

    fun release() {
        stop()
        // After this the scope is cancelled, and later play() or prefetch() launches will not run.
        scope.coroutineContext[Job]?.cancel()
        // Release the speaker's own resources as well.
        try { speakerInstance?.release() } catch (_: Exception) {}
    }

    /**
     * Download a URL into the local cache, returning the playable file or null
     * on any failure. Already-cached files are reused.
     */
    suspend fun download(url: String, fileName: String): File? = withContext(Dispatchers.IO) {
        val out = File(cacheDir, fileName)
        // An empty file counts as not cached and is downloaded again.
        if (out.exists() && out.length() > 0) return@withContext out
        try {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val body = resp.body
                if (!resp.isSuccessful || body == null) return@withContext null
                // The body is written to a ".part" file of this download's own and renamed
                // afterwards. An interrupted download therefore never leaves a truncated file
                // under the cached name, and two downloads of one ayah never share a file.
                val tmp = File.createTempFile(fileName, ".part", cacheDir)
                FileOutputStream(tmp).use { body.byteStream().copyTo(it) }
                if (tmp.length() > 0 && tmp.renameTo(out)) out else null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Download failed ($url): ${e.message}")
            null
        }
    }

    private suspend fun playFile(file: File) = suspendCancellableCoroutine<Unit> { cont ->
        val mp = MediaPlayer()

        fun MediaPlayer.releaseQuietly() {
            try { release() } catch (_: Exception) {}
        }

        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mp.setDataSource(file.absolutePath)
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener {
                mp.releaseQuietly()
                // The callback can still arrive after cancellation, so resume only while the
                // continuation is active.
                if (cont.isActive) cont.resume(Unit)
            }
            mp.setOnErrorListener { _, _, _ ->
                mp.releaseQuietly()
                if (cont.isActive) cont.resumeWithException(IOException("playback error"))
                // Returning true marks the error as handled, so the completion listener does not
                // also fire and resume twice.
                true
            }
            mp.prepareAsync()
        } catch (e: Exception) {
            mp.releaseQuietly()
            if (cont.isActive) cont.resumeWithException(e)
        }
        cont.invokeOnCancellation {
            try { mp.stop() } catch (_: Exception) {}
            mp.releaseQuietly()
        }
    }

    private companion object { private const val TAG = "AyahAudioPlayer" }
}
