package com.example.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object VoiceKeyCheck {
    /**
     * Validate with a GET /models instead of a generateContent call. A 2xx proves
     * reachability and key; 400/401/403 prove a dead key.
     */
    suspend fun validate(key: String): KeyCheck = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${VoiceConfig.API_BASE}?pageSize=1&key=${key.trim()}")
                .build()
            VoiceHttp.client.newCall(req).execute().use { response ->
                when {
                    response.isSuccessful -> KeyCheck.Valid
                    // Other codes, such as 429 or 5xx, say nothing about the key and count as
                    // Unreachable.
                    response.code == 400 || response.code == 401 || response.code == 403 -> KeyCheck.Rejected
                    else -> KeyCheck.Unreachable("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Any thrown failure, including a key that makes the URL invalid, reports Unreachable,
            // never Rejected.
            KeyCheck.Unreachable(e.message ?: "network")
        }
    }
}
