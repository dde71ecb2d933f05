package com.example.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puts Live transcripts into the script of the chosen language: Urdu that arrives in Devanagari or
 * Latin letters, or Hindi that arrives in Arabic script.
 */
object CaptionScript {
    private fun count(text: String, range: IntRange) = text.count { it.code in range }
    private val DEVANAGARI = 0x0900..0x097F
    private val ARABIC = 0x0600..0x06FF
    private val LATIN = 'A'.code..'z'.code

    /** Whether [text] is written in another script than [language]'s. */
    fun needsRewrite(text: String, language: String): Boolean = when (language) {
        "ur" -> count(text, DEVANAGARI) + count(text, LATIN) > count(text, ARABIC)
        "hi" -> count(text, ARABIC) > count(text, DEVANAGARI)
        else -> false
    }

    /** The caption at once, when it needs no rewrite; null otherwise. */
    fun quick(text: String, language: String): String? = text.takeUnless { needsRewrite(it, language) }

    /**
     * Asks Gemini to write [text] in [language]'s script. [key] is "<live key or free>|caption";
     * "free" uses the built-in key. Null when there is no key or the call fails.
     */
    suspend fun rewrite(text: String, language: String, key: String): String? = withContext(Dispatchers.IO) {
        val apiKey = key.substringBefore('|').takeUnless { it == "free" } ?: VoiceKeys.builtIn() ?: return@withContext null
        val script = if (language == "hi") "Hindi in Devanagari script" else "Urdu in Urdu (Nastaliq) script"
        val body = JSONObject().put(
            "contents",
            JSONArray().put(JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text",
                "Rewrite this transcript as $script. Keep the words, change only the script. Reply with the text alone:\n$text")))),
        )
        val request = Request.Builder()
            .url("${VoiceConfig.API_BASE}/${VoiceConfig.TEXT_MODEL}:generateContent?key=$apiKey")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        try {
            VoiceHttp.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val parts = JSONObject(response.body?.string().orEmpty()).optJSONArray("candidates")
                    ?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts") ?: return@use null
                (0 until parts.length()).joinToString("") { parts.getJSONObject(it).optString("text") }.trim().ifBlank { null }
            }
        } catch (e: Exception) {
            null
        }
    }
}
