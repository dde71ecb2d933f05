/*
 * Walks the categories, then each category's lessons, then each lesson's questions with their
 * options and sources, and collects one message per problem instead of stopping at the first.
 * Lesson and question ids go into sets that last for the whole call, so a repeat is caught even
 * across different categories or lessons. Category and option ids are checked for repeats only
 * within their own list. Each message starts with the id of the item it concerns.
 */
package com.example.data.repository

import com.example.data.model.QuizCategory

/**
 * Checks a loaded `quiz_data.json` tree for structural problems and for
 * missing text in any of the [REQUIRED_LANGUAGES].
 */
object QuizDataValidator {

    /**
     * Every localized map checked below needs a non-blank entry for each of these keys. A missing
     * key and a blank string are reported the same way.
     */
    val REQUIRED_LANGUAGES = listOf("en", "ur", "hi")

    /** Returns a human-readable list of problems, empty if the data is valid. */
    fun validate(categories: List<QuizCategory>): List<String> {
        val issues = mutableListOf<String>()
        val seenQuestionIds = mutableSetOf<String>()
        val seenLessonIds = mutableSetOf<String>()

        if (categories.isEmpty()) {
            issues += "No categories loaded"
        }

        // Compares the distinct count with the total. For example, ids a, b, a give 2 against 3,
        // which yields one message however many repeats there are.
        if (categories.map { it.id }.toSet().size != categories.size) {
            issues += "Duplicate category ids"
        }

        for (category in categories) {
            REQUIRED_LANGUAGES.filter { category.name[it].isNullOrBlank() }.forEach {
                issues += "${category.id}: missing name[$it]"
            }
            if (category.lessons.isEmpty()) {
                issues += "${category.id}: no lessons"
            }

            for (lesson in category.lessons) {
                // add returns false when the id is already in the set, so the second and each
                // later occurrence produces its own message.
                if (!seenLessonIds.add(lesson.lessonId)) {
                    issues += "${lesson.lessonId}: duplicate lesson id"
                }
                REQUIRED_LANGUAGES.filter { lesson.title[it].isNullOrBlank() }.forEach {
                    issues += "${lesson.lessonId}: missing title[$it]"
                }
                if (lesson.questions.isEmpty()) {
                    issues += "${lesson.lessonId}: no questions"
                }

                for (question in lesson.questions) {
                    val qId = question.qId
                    if (!seenQuestionIds.add(qId)) {
                        issues += "$qId: duplicate question id"
                    }

                    REQUIRED_LANGUAGES
                        .filter { question.question[it].isNullOrBlank() }
                        .forEach { issues += "$qId: missing question[$it]" }
                    // explanation may be null. The safe call then yields null, which isNullOrBlank
                    // treats as missing, so a null explanation produces one message per required
                    // language.
                    REQUIRED_LANGUAGES
                        .filter { question.explanation?.get(it).isNullOrBlank() }
                        .forEach { issues += "$qId: missing explanation[$it]" }

                    (question.sources ?: emptyList())
                        .filter { it.type == "quran" }
                        .forEach { source ->
                            if (source.translationUr.isNullOrBlank()) {
                                issues += "$qId: ${source.reference} missing translation_ur"
                            }
                            if (source.translationEn.isNullOrBlank()) {
                                issues += "$qId: ${source.reference} missing translation_en"
                            }
                            if (source.translationHi.isNullOrBlank()) {
                                issues += "$qId: ${source.reference} missing translation_hi"
                            }
                        }

                    if (question.options.size < 2) {
                        issues += "$qId: fewer than 2 options"
                    }
                    if (question.options.map { it.id }.toSet().size != question.options.size) {
                        issues += "$qId: duplicate option ids"
                    }
                    for (option in question.options) {
                        REQUIRED_LANGUAGES.filter { option.text[it].isNullOrBlank() }
                            .forEach { issues += "$qId/${option.id}: missing text[$it]" }
                    }

                    // getOrNull returns null instead of throwing when correctIndex is out of
                    // range, for example -1 or one past the last option.
                    val matchesIndexAndId = question.options
                        .getOrNull(question.correctIndex)?.id == question.correctOptionId
                    val idExists = question.options.any { it.id == question.correctOptionId }
                    when {
                        // Reports at most one of the two problems, and an unknown id hides an
                        // index mismatch. For example, with options a and b, correctOptionId "b"
                        // and correctIndex 0, the id exists but index 0 holds "a", so only the
                        // index message is added.
                        !idExists -> issues += "$qId: correct_option_id '${question.correctOptionId}' " +
                            "is not among the options"
                        !matchesIndexAndId -> issues += "$qId: correct_index ${question.correctIndex} " +
                            "does not match correct_option_id"
                    }
                }
            }
        }

        return issues
    }
}
