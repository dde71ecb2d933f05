package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.QuizCategory
import com.example.data.model.QuizLesson
import com.example.ui.design.HeartsBar
import com.example.ui.design.languageFont

/** A finished lesson: its score, the streak and the hearts left, then review or home. */
@Composable
fun LessonCelebrationScreen(
    category: QuizCategory,
    lesson: QuizLesson,
    score: Int,
    totalQuestions: Int,
    streak: Int,
    heartsRemaining: Int,
    maxHearts: Int,
    language: String,
    onContinue: () -> Unit,
    onDone: () -> Unit,
) {
    val font = languageFont(language)
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(tr(language, "Lesson complete!", "سبق مکمل!", "पाठ पूरा!"), style = MaterialTheme.typography.headlineMedium, fontFamily = font, fontWeight = FontWeight.Bold)
        Text("${category.localizedName(language)} · ${lesson.localizedTitle(language)}", fontFamily = font)
        Text(tr(language, "Score: $score / $totalQuestions", "اسکور: $totalQuestions / $score", "अंक: $score / $totalQuestions"), style = MaterialTheme.typography.titleLarge, fontFamily = font)
        Text(tr(language, "Streak: $streak days", "تسلسل: $streak دن", "लय: $streak दिन"), fontFamily = font)
        HeartsBar(max = maxHearts, remaining = heartsRemaining)
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text(tr(language, "Review answers", "جوابات دیکھیں", "उत्तर देखें"), fontFamily = font) }
        OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text(tr(language, "Done", "مکمل", "हो गया"), fontFamily = font) }
    }
}
