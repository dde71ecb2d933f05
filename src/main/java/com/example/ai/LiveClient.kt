/*
 * Runs one Live voice session over a WebSocket. start() opens a socket through the factory, onOpen
 * sends the setup message, and each incoming frame is parsed into events that go to the attached
 * listener. Every failure or close passes through gone(). Before setup completes, gone() moves to
 * the next attempt; after setup, it reconnects a limited number of times, and it calls fail() only
 * when neither is possible. State lives in volatile fields that both socket callbacks and callers
 * read, and close() is terminal.
 */
package com.example.ai

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Thin wrapper over the Gemini Live WebSocket. It never persists anything.
 * It connects, performs the setup handshake, emits [LiveEvent]s, accepts
 * outbound audio/text, and classifies the kind of failure it hit.
 *
 * After the first successful setup, dropped connections are retried up to
 * twice; only the final failure surfaces as [Listener.onFailed].
 */
class LiveClient(
    private val apiKey: String,
    private val language: String,
    private val questionText: String,
    private val correctAnswer: String,
    private val voice: String = LiveProtocol.VOICES.first(),
    private val turn: TurnConfig = TurnConfig(),
    private val attempts: List<LiveAttempt> = LiveProtocol.attempts(),
    private val socketFactory: SocketFactory = SocketFactory { request, listener ->
        defaultClient.newWebSocket(request, listener)
    },
) {
    /** Opens the WebSocket for a request; defaults to [defaultClient]. */
    fun interface SocketFactory {
        fun open(request: Request, listener: WebSocketListener): WebSocket
    }

    interface Listener {
        fun onReady(model: String)
        fun onEvent(event: LiveEvent)
        fun onFailed(kind: LiveFailure, reason: String)
    }

    @Volatile private var listener: Listener? = null
    @Volatile private var closed = false
    @Volatile private var attemptIndex = 0
    @Volatile private var socket: WebSocket? = null
    @Volatile private var failedKind: LiveFailure? = null
    // Counts reconnects after setup. It is never reset, so the limit applies to the client's whole
    // life, not to each drop.
    private var reconnects = 0
    @Volatile private var failed = false
    // The latest failure is kept so that attach() can replay it to a listener attached after the
    // fact.
    @Volatile private var lastFailure: LiveFailure = LiveFailure.UNAVAILABLE
    @Volatile private var lastReason: String = ""

    /** Which model the handshake is currently trying / succeeded on. */
    @Volatile var model: String = ""
        private set

    /** When the first setup completed; 0 until then. */
    @Volatile var openedAtMillis: Long = 0
        private set

    @Volatile var ready = false
        private set

    fun attach(l: Listener) {
        listener = l
        // A late listener gets the state already reached, and failure wins over ready. If neither
        // has happened, nothing is sent until a callback fires.
        if (failed) l.onFailed(lastFailure, lastReason) else if (ready) l.onReady(model)
    }

    fun start() {
        // Does nothing while a socket exists or after close(), so calling it again is harmless.
        if (socket == null && !closed) connect()
    }

    private fun connect() {
        if (closed) return
        ready = false
        // The index is clamped to the last attempt, so with three attempts an index of 5 uses the
        // third. The attempts list must not be empty.
        val attempt = attempts[attemptIndex.coerceAtMost(attempts.lastIndex)]
        model = attempt.model
        val request = Request.Builder().url("${LiveProtocol.ENDPOINT}?key=$apiKey").build()
        // Replacing socket makes gone() and handle() ignore every later callback from the previous
        // socket.
        socket = socketFactory.open(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val system = LiveProtocol.systemInstruction(
                    language, questionText, correctAnswer,
                )
                // Setup is built from the current attempt, so whether a languageCode hint is sent
                // follows that attempt.
                webSocket.send(LiveProtocol.setupJson(attempt, voice, language, system, turn))
            }

            override fun onMessage(webSocket: WebSocket, text: String) = handle(webSocket, text)

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) =
                handle(webSocket, bytes.utf8())

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "socket failure: ${t.message} (${response?.code})")
                // Joins the code and the message and trims the result, so code 429 with no message
                // gives "429".
                gone(webSocket, classify(response?.code, t.message ?: ""), "${response?.code ?: ""} ${t.message ?: ""}".trim())
            }

            // A close frame from the server is answered, so that onClosed reports it.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.w(TAG, "socket closed $code $reason")
                // A close has no HTTP code, so only its text is classified; for example, "1008
                // quota exceeded" gives QUOTA.
                gone(webSocket, classify(null, "$code $reason"), "$code $reason")
            }
        })
    }

    /** Map an HTTP status or error blob onto a [LiveFailure]. */
    private fun classify(http: Int?, text: String): LiveFailure {
        val t = text.lowercase()
        // The first matching branch wins, so "invalid api key" gives KEY, not UNAVAILABLE.
        return when {
            http == 401 || http == 403 || "api key" in t || "permission" in t -> LiveFailure.KEY
            http == 429 || "quota" in t || "exhausted" in t || RATE.containsMatchIn(t) -> LiveFailure.QUOTA
            // These words mean UNAVAILABLE only when there is no HTTP code. With code 500,
            // "invalid connection" falls through to NETWORK.
            http == null && (
                "unsupported" in t || "not found" in t ||
                    "not supported" in t || "invalid" in t
                ) -> LiveFailure.UNAVAILABLE
            "unable to resolve" in t || "timeout" in t ||
                "failed to connect" in t || "connection" in t -> LiveFailure.NETWORK
            else -> LiveFailure.UNAVAILABLE
        }
    }

    private fun gone(webSocket: WebSocket, kind: LiveFailure, reason: String) {
        // Events that arrive after close() or from a replaced socket are dropped.
        if (closed || webSocket != socket) return
        lastFailure = kind
        lastReason = reason
        // ready is false on the first connect and after any reconnect or GoAway until that
        // socket's setup completes.
        if (!ready) {
            // Connection never came up: walk the attempt ladder, then surface.
            if (kind != LiveFailure.KEY && kind != LiveFailure.NETWORK &&
                attemptIndex < attempts.lastIndex
            ) {
                attemptIndex += 1
                connect()
            } else {
                fail(kind, reason)
            }
            return
        }
        // Reconnects reuse the current attempt. With MAX_RECONNECTS at 2, the third drop after
        // setup fails.
        if (reconnects < MAX_RECONNECTS) {
            reconnects += 1
            connect()
        } else {
            fail(kind, reason)
        }
    }

    private fun fail(kind: LiveFailure, reason: String) {
        if (closed) return
        // failed is set before the listener is notified, so a later attach() replays it. close()
        // then makes all further callbacks no-ops.
        failed = true
        lastFailure = kind
        lastReason = reason
        listener?.onFailed(kind, reason)
        close()
    }

    private fun handle(webSocket: WebSocket, json: String) {
        if (closed || webSocket != socket) return
        // One message can yield several events, and they are handled in order.
        for (event in LiveProtocol.parse(json)) {
            when (event) {
                LiveEvent.SetupComplete -> {
                    ready = true
                    // Only the first setup records the time, so reconnects keep the original
                    // value.
                    if (openedAtMillis == 0L) openedAtMillis = System.currentTimeMillis()
                    listener?.onReady(model)
                }
                LiveEvent.GoAway -> {
                    // Server will drop soon; reconnect preemptively.
                    ready = false
                    // This reconnect does not count toward reconnects and does not advance the
                    // attempt index.
                    connect()
                }
                else -> listener?.onEvent(event)
            }
        }
    }

    fun sendAudio(pcm: ByteArray, length: Int = pcm.size): Boolean {
        // Nothing is sent before setup completes. A false return can also come from OkHttp
        // refusing the frame.
        if (!ready) return false
        val s = socket ?: return false
        return s.send(LiveProtocol.audioChunkJson(pcm, length))
    }

    fun sendText(text: String): Boolean {
        if (!ready) return false
        val s = socket ?: return false
        return s.send(LiveProtocol.textJson(text))
    }

    fun sendAudioEnd(): Boolean {
        if (!ready) return false
        val s = socket ?: return false
        return s.send(LiveProtocol.audioStreamEndJson())
    }

    // closed is never reset, so start() and connect() stay inert afterwards, and no onFailed is
    // reported from here.
    fun close() {
        if (closed) return
        closed = true
        ready = false
        // Clearing socket makes every send method return false from now on.
        try { socket?.close(1000, "bye") } catch (_: Exception) { /* ignore */ }
        socket = null
    }

    companion object {
        private const val TAG = "LiveClient"
        private const val MAX_RECONNECTS = 2
        // "rate" as a word ("rate limit"), not inside another one ("generateContent").
        private val RATE = Regex("\\brate\\b")

        /**
         * A read timeout of 0 disables read timeouts for this long-lived socket. Pings every 20
         * seconds let OkHttp detect a dead connection and report it through onFailure.
         */
        val defaultClient: OkHttpClient =
            VoiceHttp.client.newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
    }
}
