package com.example.ui.screens

/**
 * isEmpty is recomputed on every read and is true only when all three lists are empty.
 */
data class HistoryModel(
    val inProgress: List<InProgressItem>,
    val opened: List<OpenedItem>,
    val activity: List<ActivityItem>
) { val isEmpty get() = inProgress.isEmpty() && opened.isEmpty() && activity.isEmpty() }
