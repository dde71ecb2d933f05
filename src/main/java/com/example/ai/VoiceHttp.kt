/*
 * Holds the single OkHttpClient that voice agent requests share; VoiceKeyCheck.validate sends its
 * key check through it.
 */
package com.example.ai

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Shared HTTP client for the voice agent. */
object VoiceHttp {
    /**
     * Failed connections are retried, and a read may wait up to 30 seconds.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
}
