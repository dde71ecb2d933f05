package com.example.ui.design

import androidx.compose.ui.text.font.FontFamily
import com.example.ui.theme.JameelNooriNastaliqFamily
import com.example.ui.theme.NotoSansDevanagariFamily
import com.example.ui.theme.PlusJakartaSansFamily

/** The font of each language: Urdu in Nastaliq, Hindi in Devanagari, everything else in Plus Jakarta Sans. */
fun languageFont(language: String): FontFamily = when (language) {
    "ur" -> JameelNooriNastaliqFamily
    "hi" -> NotoSansDevanagariFamily
    else -> PlusJakartaSansFamily
}
