/*
 * One feature slide: main and optional art values, an orbit list, icon tint, and En, Ur and Hi
 * titles and descriptions.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

data class FeatureSlide(
    val main: Int,
    val art: Int? = null,
    val orbit: List<Int>,
    val iconTint: Color,
    val titleEn: String, val titleUr: String, val titleHi: String,
    val descEn: String, val descUr: String, val descHi: String
)
