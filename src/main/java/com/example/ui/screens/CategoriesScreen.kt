/*
 * Renders one of two lists from the same inputs. When openCategoryId names a known category, it
 * shows that category's lessons, each with a coloured action pill; otherwise it shows the whole
 * deck of category cards with a shuffle button. The screen keeps no state of its own: opening,
 * closing, shuffling and starting are reported through callbacks and come back as new arguments.
 * Text is chosen through tr, which falls back to English for any language code other than ur or
 * hi.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.QuizCategory
import com.example.data.model.QuizLesson
import com.example.data.storage.LessonProgress
import com.example.ui.design.languageFont
import com.example.ui.theme.CorrectGreen
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.PrimaryGreen

/** The text of [language] out of English, Urdu and Hindi; any other language reads English. */
internal fun tr(language: String, en: String, ur: String, hi: String): String = when (language) {
    "ur" -> ur
    "hi" -> hi
    else -> en
}

/** Configuration d'apparence d'une action de leçon. */
private data class LessonActionConfig(val text: String, val icon: ImageVector, val brush: Brush, val border: BorderStroke?)

/** The category deck in [deckOrder]; an open category lists its lessons with start, resume or review. */
@Composable
fun CategoriesScreen(
    categories: List<QuizCategory>,
    deckOrder: List<String>,
    openCategoryId: String?,
    completedLessons: Set<String>,
    startedLessons: Set<String>,
    lessonProgressMap: Map<String, LessonProgress>,
    currentLanguage: String,
    onOpenCategory: (String) -> Unit,
    onCloseCategory: () -> Unit,
    onShuffleDeck: () -> Unit,
    onStartLesson: (QuizCategory, QuizLesson) -> Unit,
) {
    /**
     * One font, matched to the language, serves every text on the screen.
     */
    val font = languageFont(currentLanguage)
    /**
     * A null openCategoryId, or one that matches no category, gives the deck view.
     */
    val open = categories.find { it.id == openCategoryId }
    if (open == null) {
        // Categories named in deckOrder come first, in that order. Ids with no category are
        // dropped, and categories missing from the order follow in their given order. For
        // categories a, b, c and deckOrder c, x, a the deck reads c, a, b.
        val deck = deckOrder.mapNotNull { id -> categories.find { it.id == id } } + categories.filter { it.id !in deckOrder }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr(currentLanguage, "Categories", "زمرے", "श्रेणियाँ"), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontFamily = font)
                    IconButton(onClick = onShuffleDeck) { Icon(Icons.Default.Shuffle, tr(currentLanguage, "Shuffle", "ترتیب بدلیں", "फेंटें")) }
                }
            }
            // Cards are keyed by category id so the list can track them across shuffles.
            items(deck, key = { it.id }) { category ->
                val done = category.lessons.count { it.lessonId in completedLessons }
                // done counts the lessons whose id is in completedLessons; a tap anywhere on the
                // card opens the category.
                Card(Modifier.fillMaxWidth().clickable { onOpenCategory(category.id) }) {
                    Column(Modifier.padding(16.dp)) {
                        Text(category.localizedName(currentLanguage), fontWeight = FontWeight.Bold, fontFamily = font, style = MaterialTheme.typography.titleMedium)
                        Text(tr(currentLanguage, "$done of ${category.lessons.size} lessons done", "${category.lessons.size} میں سے $done اسباق مکمل", "${category.lessons.size} में से $done पाठ पूरे"), fontFamily = font)
                    }
                }
            }
        }
        // Returning here keeps the lesson list below from also being drawn.
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back only calls onCloseCategory; this view stays until openCategoryId no longer
                // names a category.
                IconButton(onClick = onCloseCategory) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr(currentLanguage, "Back", "واپس", "वापस")) }
                Text(open.localizedName(currentLanguage), style = MaterialTheme.typography.headlineSmall, fontFamily = font)
            }
        }
        // Lessons keep the category's own order and are keyed by lessonId.
        items(open.lessons, key = { it.lessonId }) { lesson ->
            val progress = lessonProgressMap[lesson.lessonId]
            // The first match wins, so a completed lesson shows Review even when it has saved
            // progress. Resume needs a progress entry plus either an answered question or a
            // started mark. An entry at question 0 for a lesson not in startedLessons therefore
            // still shows Start.
            val action = when {
                lesson.lessonId in completedLessons ->
                    LessonActionConfig(tr(currentLanguage, "Review", "دہرائیں", "दोहराएँ"), Icons.Default.CheckCircle, Brush.horizontalGradient(listOf(CorrectGreen, CorrectGreen)), null)
                progress != null && (progress.questionIndex > 0 || lesson.lessonId in startedLessons) ->
                    LessonActionConfig(tr(currentLanguage, "Resume", "جاری رکھیں", "जारी रखें"), Icons.Default.Refresh, Brush.horizontalGradient(listOf(GoldAccent, GoldAccent)), BorderStroke(1.dp, Color.White))
                else ->
                    LessonActionConfig(tr(currentLanguage, "Start", "شروع کریں", "शुरू करें"), Icons.Default.PlayArrow, Brush.horizontalGradient(listOf(PrimaryGreen, PrimaryGreen)), null)
            }
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(lesson.localizedTitle(currentLanguage), fontWeight = FontWeight.Bold, fontFamily = font)
                        // With no progress entry the count reads 0.
                        val answered = progress?.questionIndex ?: 0
                        Text(tr(currentLanguage, "$answered / ${lesson.questions.size} questions", "${lesson.questions.size} / $answered سوالات", "$answered / ${lesson.questions.size} प्रश्न"), fontFamily = font)
                    }
                    Spacer(Modifier.width(8.dp))
                    // The pill is clipped before its background, so the single-colour brush fills
                    // only the rounded shape. Only Resume adds the white border. clickable comes
                    // before padding, so the padded area also starts the lesson, whichever action
                    // the pill shows.
                    Row(
                        Modifier.clip(RoundedCornerShape(20.dp)).background(action.brush)
                            .then(action.border?.let { Modifier.border(it, RoundedCornerShape(20.dp)) } ?: Modifier)
                            .clickable { onStartLesson(open, lesson) }.padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no description because the text beside it names the action.
                        Icon(action.icon, null, tint = Color.White)
                        Text(action.text, color = Color.White, fontWeight = FontWeight.Bold, fontFamily = font)
                    }
                }
            }
        }
    }
}
