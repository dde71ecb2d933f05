package com.example.data.repository

import android.content.Context
import android.util.Log
import com.example.data.model.QuizCategory
import com.example.data.model.QuizDataRoot
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class QuizRepository(private val context: Context) {

    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private var cachedCategories: List<QuizCategory>? = null

    /**
     * Synchronized so concurrent first calls parse the asset only once and see the same cached
     * list.
     */
    @Synchronized
    fun getCategories(): List<QuizCategory> {
        cachedCategories?.let { return it }
        val jsonString = try {
            context.assets.open("quiz_data.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            // Read or parse failures are not cached, so the next call tries to load the asset
            // again.
            return emptyList()
        }
        return try {
            val adapter = moshi.adapter(QuizDataRoot::class.java)
            val root = adapter.fromJson(jsonString)
            // A null root caches an empty list, and later calls return it without reparsing.
            val categories = root?.categories ?: emptyList()

            // Problems in the bundled data are logged but do not stop loading;
            // all parsed categories are returned.
            val validationIssues = QuizDataValidator.validate(categories)
            validationIssues.forEach { issue ->
                Log.w(TAG, "Quiz data issue: $issue")
            }

            cachedCategories = categories
            categories
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    fun getCategoryById(categoryId: String): QuizCategory? {
        // This lookup is case-sensitive, unlike resolveCategoryName.
        return getCategories().find { it.id == categoryId }
    }

    /**
     * Resolves the localized display name of a category. [identifier] may be a
     * category id, an "id-Name" string or a category name in any language;
     * if nothing matches, [identifier] itself is returned.
     */
    fun resolveCategoryName(identifier: String, lang: String): String {
        val categories = getCategories()
        
        // 1. Try direct ID lookup
        categories.find { it.id.equals(identifier, ignoreCase = true) }?.let {
            return it.localizedName(lang)
        }
        
        // 2. Try prefix match (identifiers formatted as "id-Name")
        val idPrefix = identifier.substringBefore("-").trim()
        categories.find { it.id.equals(idPrefix, ignoreCase = true) }?.let {
            return it.localizedName(lang)
        }
        
        // 3. Try name match in any language
        val inputName = identifier.trim()
        categories.find { cat ->
            cat.name.values.any { it.equals(inputName, ignoreCase = true) }
        }?.let {
            return it.localizedName(lang)
        }
        
        return identifier
    }

    private companion object {
        const val TAG = "QuizRepository"
    }
}
