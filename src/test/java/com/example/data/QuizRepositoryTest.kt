/*
 * Loads the quiz bundled in the app's assets through QuizRepository and checks it with
 * QuizDataValidator. It also checks that text comes back in each language and that an unknown
 * language falls back to English. A context whose assets cannot be read gives an empty category
 * list instead of an exception.
 */
package com.example.data

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.QuizDataValidator
import com.example.data.repository.QuizRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizRepositoryTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test fun loadsTheBundledQuizInEveryLanguage() {
        val categories = QuizRepository(app).getCategories()
        assertTrue(categories.size >= 2)
        assertEquals(emptyList<String>(), QuizDataValidator.validate(categories))
        val lesson = categories.first().lessons.first()
        val question = lesson.questions.first()
        assertTrue(lesson.questions.size >= 3)
        // Every lesson of every category has at least one question with a Quran source.
        assertTrue(categories.all { c -> c.lessons.all { l -> l.questions.any { q -> q.sources.orEmpty().any { it.type == "quran" } } } })
        assertEquals("How many pillars does Islam have?", question.localizedQuestion("en"))
        assertEquals("اسلام کے کتنے ارکان ہیں؟", question.localizedQuestion("ur"))
        // An unknown language falls back to English.
        assertEquals(question.localizedQuestion("en"), question.localizedQuestion("fr"))
        // An id with any suffix after the hyphen still resolves to its category's English name.
        assertEquals("Pillars of Islam", QuizRepository(app).resolveCategoryName("pillars-Anything", "en"))
    }

    @Test fun unreadableAssetGivesNoCategories() {
        val broken = object : ContextWrapper(app) {
            // getAssets throws, so reading quiz_data.json fails before any parsing starts.
            override fun getAssets(): AssetManager = throw java.io.FileNotFoundException("quiz_data.json")
        }
        assertEquals(0, QuizRepository(broken).getCategories().size)
    }
}
