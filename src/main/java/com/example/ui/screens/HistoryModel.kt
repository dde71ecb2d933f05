package com.example.ui.screens

import com.example.data.model.QuizCategory
import com.example.data.storage.LessonProgress

/**
 * isEmpty is recomputed on every read and is true only when all three lists are empty.
 */
data class HistoryModel(
    val inProgress: List<InProgressItem>,
    val opened: List<OpenedItem>,
    val activity: List<ActivityItem>
) { val isEmpty get() = inProgress.isEmpty() && opened.isEmpty() && activity.isEmpty() }

/**
 * Combine l'historique des scores, les sessions en cours et
 * les leçons simplement ouvertes.
 */
fun buildHistory(
    rawHistory: String,
    lessonProgress: Map<String, LessonProgress>,
    startedLessons: Set<String>,
    completedLessons: Set<String>,
    categories: List<QuizCategory>
): HistoryModel {
    // When one lesson id appears in several categories, toMap keeps the last category for it.
    val index = categories.flatMap { cat -> cat.lessons.map { it.lessonId to (cat to it) } }.toMap()

    // Records are split on ";;;" and fields on "|": category id, lesson id, score, total,
    // display date, then optional "done"/"failed", answered and the time in ms. Records with fewer than five
    // fields are dropped.
    val activity = rawHistory.split(";;;").filter { it.isNotBlank() }.mapNotNull { raw ->
        val p = raw.split("|")
        if (p.size < 5) return@mapNotNull null
        val entry = index[p[1]]
        // If the total can't be parsed, it falls back to the lesson's question count, or 0.
        val total = p[3].toIntOrNull() ?: (entry?.second?.questions?.size ?: 0)
        val failed = p.getOrNull(5) == "failed"
        ActivityItem(
            category = entry?.first ?: categories.find { it.id.equals(p[0], ignoreCase = true) },
            lesson = entry?.second,
            kind = if (failed) ActivityKind.FAILED else ActivityKind.COMPLETED,
            score = p[2].toIntOrNull() ?: 0,
            answered = p.getOrNull(6)?.toIntOrNull() ?: total,
            total = total,
            dateString = p[4],
            timestamp = p.getOrNull(7)?.toLongOrNull() ?: 0L
        )
    }

    val activityLessonIds = activity.mapNotNull { it.lesson?.lessonId }.toSet()

    val inProgress = lessonProgress.values.mapNotNull { p ->
        val entry = index[p.lessonId] ?: return@mapNotNull null
        // Only progress part-way through a lesson is kept. With 10 questions, indexes 1 to 9 pass.
        if (p.questionIndex <= 0 || p.questionIndex >= entry.second.questions.size) return@mapNotNull null
        InProgressItem(entry.first, entry.second, p.questionIndex, entry.second.questions.size, p.heartsRemaining, p.maxHearts, p.updatedAt)
    }.sortedByDescending { it.updatedAt }

    val inProgressIds = inProgress.map { it.lesson.lessonId }.toSet()

    // Leçon ouverte sans progression en cours, sans activité et non terminée.
    val openedItems = (startedLessons - completedLessons - inProgressIds - activityLessonIds).mapNotNull { id ->
        val entry = index[id] ?: return@mapNotNull null
        OpenedItem(entry.first, entry.second)
    }.sortedBy { it.lesson.lessonId }

    return HistoryModel(inProgress, openedItems, activity)
}
