/*
 * Builds a history from the raw stored string, the progress map, the started and completed sets
 * and the categories. It then shows either an empty state or up to three headed sections: lessons
 * in progress, lessons only opened, and finished or failed attempts. Local composables give every
 * heading and entry the same look and language font. In-progress and opened entries resume through
 * onStartLesson, while finished entries have no action.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.QuizCategory
import com.example.data.model.QuizLesson
import com.example.data.storage.LessonProgress
import com.example.ui.design.languageFont

/** Lessons in progress, opened lessons and finished or failed attempts, from the stored history. */
@Composable
fun HistoryScreen(
    rawHistory: String,
    lessonProgressMap: Map<String, LessonProgress>,
    startedLessons: Set<String>,
    completedLessons: Set<String>,
    categories: List<QuizCategory>,
    currentLanguage: String,
    onStartLesson: (QuizCategory, QuizLesson) -> Unit,
    onGoHome: () -> Unit,
) {
    val font = languageFont(currentLanguage)
    // buildHistory runs again on each composition of this screen, working from the raw string and
    // the current maps and sets.
    val history = buildHistory(rawHistory, lessonProgressMap, startedLessons, completedLessons, categories)
    // With nothing to list, a message and a button that calls onGoHome fill the screen, and the
    // return skips the list.
    if (history.isEmpty) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(tr(currentLanguage, "No lessons yet", "ابھی کوئی سبق نہیں", "अभी कोई पाठ नहीं"), fontFamily = font)
            Button(onClick = onGoHome) { Text(tr(currentLanguage, "Start learning", "سیکھنا شروع کریں", "सीखना शुरू करें"), fontFamily = font) }
        }
        return
    }
    // These are declared inside the screen so they can use font without taking it as a parameter.
    @Composable
    fun Heading(text: String) = Text(text, style = MaterialTheme.typography.titleMedium, fontFamily = font, fontWeight = FontWeight.Bold)

    @Composable
    fun Entry(title: String, detail: String, action: String?, onAction: () -> Unit) = Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontFamily = font, fontWeight = FontWeight.SemiBold)
                Text(detail, fontFamily = font)
            }
            action?.let { TextButton(onClick = onAction) { Text(it, fontFamily = font) } }
        }
    }
    // The same Resume label serves both in-progress and opened lessons.
    val resume = tr(currentLanguage, "Resume", "جاری رکھیں", "जारी रखें")
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each heading is added only when its section has entries, so an empty section leaves no
        // stray title.
        if (history.inProgress.isNotEmpty()) item { Heading(tr(currentLanguage, "In progress", "جاری", "जारी")) }
        // The detail reads answered over total, such as 3 / 10.
        items(history.inProgress) { item ->
            Entry(item.lesson.localizedTitle(currentLanguage), "${item.answered} / ${item.total}", resume) { onStartLesson(item.category, item.lesson) }
        }
        if (history.opened.isNotEmpty()) item { Heading(tr(currentLanguage, "Opened", "کھولے گئے", "खोले गए")) }
        items(history.opened) { item ->
            Entry(item.lesson.localizedTitle(currentLanguage), item.category.localizedName(currentLanguage), resume) { onStartLesson(item.category, item.lesson) }
        }
        if (history.activity.isNotEmpty()) item { Heading(tr(currentLanguage, "Finished", "مکمل", "पूरे")) }
        // Any kind other than FAILED counts as done. The title falls back from the lesson to the
        // category name and then to an empty string. The detail joins the outcome, the score over
        // the total, and the date.
        items(history.activity) { item ->
            val outcome = if (item.kind == ActivityKind.FAILED) tr(currentLanguage, "Failed", "ناکام", "असफल") else tr(currentLanguage, "Done", "مکمل", "पूरा")
            Entry(
                item.lesson?.localizedTitle(currentLanguage) ?: item.category?.localizedName(currentLanguage).orEmpty(),
                "$outcome · ${item.score} / ${item.total} · ${item.dateString}",
                null,
            ) {}
        }
    }
}
