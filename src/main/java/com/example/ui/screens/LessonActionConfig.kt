package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector

/** Configuration d'apparence d'une action de leçon. */
private data class LessonActionConfig(val text: String, val icon: ImageVector, val brush: Brush, val border: BorderStroke?)
