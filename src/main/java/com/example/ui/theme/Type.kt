/*
 * Defines the app's fonts and text styles. There are three Material 3 typography sets: one for
 * Latin script, one for Urdu Nastaliq and one for Hindi Devanagari. There are also standalone
 * styles for questions, options, Arabic verses and Urdu translations. Every font family wraps
 * bundled font resources, and the Urdu styles share one private line-height style. Two helper
 * functions scale caption sizes only for the exact language code "ur": a 12sp caption becomes
 * 19.2sp with a 38.4sp line height, and a 10sp caption is raised to the 18sp floor with a 36sp
 * line height.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.example.R

/**
 * Font families.
 * Body text fonts for Latin-script languages.
 */
val PlusJakartaSansFamily = FontFamily(
    Font(R.font.plus_jakarta_sans, weight = FontWeight.Normal)
)

/**
 * All four weights point at the same font resource, so Medium, SemiBold and Bold requests resolve
 * to the same file as Normal rather than to separate weighted faces.
 */
val JameelNooriNastaliqFamily = FontFamily(
    Font(R.font.jameel_noori_nastaliq, weight = FontWeight.Normal),
    Font(R.font.jameel_noori_nastaliq, weight = FontWeight.Medium),
    Font(R.font.jameel_noori_nastaliq, weight = FontWeight.SemiBold),
    Font(R.font.jameel_noori_nastaliq, weight = FontWeight.Bold)
)

/**
 * This is the same FontFamily object as JameelNooriNastaliqFamily, not a separate font, so any
 * text using this name renders in Jameel Noori Nastaliq.
 */
val NotoNastaliqUrduFamily = JameelNooriNastaliqFamily

/**
 * SemiBold and Bold both map to the bold file, so HindiQuestionStyle and the SemiBold Hindi slots
 * get the same glyphs as Bold. Medium has no entry of its own, and HindiAppTypography's labelLarge
 * requests it.
 */
val NotoSansDevanagariFamily = FontFamily(
    Font(R.font.noto_sans_devanagari, weight = FontWeight.Normal),
    Font(R.font.noto_sans_devanagari_bold, weight = FontWeight.SemiBold),
    Font(R.font.noto_sans_devanagari_bold, weight = FontWeight.Bold)
)

/**
 * Arabic-script font, used by [ArabicVerseStyle].
 */
val AmiriArabicFamily = FontFamily(
    Font(R.font.amiri)
)

/**
 * Noto Sans Arabic font family.
 */
val NotoSansArabicFamily = FontFamily(
    Font(R.font.noto_sans_arabic)
)

/**
 * Centers the glyphs in the extra line height and trims nothing, so the tall leading is kept above
 * the first line and below the last. Every Urdu style in this file shares this value.
 * ArabicVerseStyle builds an identical one inline.
 */
private val NastaliqLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/**
 * Only seven slots are set here; every other Typography slot keeps the Material 3 default
 * TextStyle. The font family has a single Normal entry, so the Bold, SemiBold and Medium weights
 * here have no matching registered face.
 */
val AppTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = PlusJakartaSansFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        lineHeight = 40.sp,
        letterSpacing = (-0.5).sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = PlusJakartaSansFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 32.sp,
        letterSpacing = 0.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = PlusJakartaSansFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        lineHeight = 28.sp,
        letterSpacing = 0.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = PlusJakartaSansFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.15.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = PlusJakartaSansFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.5.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = PlusJakartaSansFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.25.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = PlusJakartaSansFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.1.sp,
    ),
)

/**
 * Urdu typography, set in Jameel Noori Nastaliq with tall line heights.
 */
val UrduAppTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = JameelNooriNastaliqFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        lineHeight = 56.sp,
        lineHeightStyle = NastaliqLineHeightStyle,
    ),
    headlineMedium = TextStyle(
        fontFamily = JameelNooriNastaliqFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 46.sp,
        lineHeightStyle = NastaliqLineHeightStyle,
    ),
    titleLarge = TextStyle(
        fontFamily = JameelNooriNastaliqFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 42.sp,
        lineHeightStyle = NastaliqLineHeightStyle,
    ),
    titleMedium = TextStyle(
        fontFamily = JameelNooriNastaliqFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 19.sp,
        lineHeight = 38.sp,
        lineHeightStyle = NastaliqLineHeightStyle,
    ),
    titleSmall = TextStyle(
        fontFamily = JameelNooriNastaliqFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 18.sp,
        lineHeight = 36.sp,
        lineHeightStyle = NastaliqLineHeightStyle,
    ),
    bodyLarge = TextStyle(
        fontFamily = JameelNooriNastaliqFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 18.sp,
        lineHeight = 36.sp,
        lineHeightStyle = NastaliqLineHeightStyle,
    ),
    bodyMedium = TextStyle(
        fontFamily = JameelNooriNastaliqFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 32.sp,
        lineHeightStyle = NastaliqLineHeightStyle,
    ),
    bodySmall = TextStyle(
        fontFamily = JameelNooriNastaliqFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 18.sp,
        lineHeight = 36.sp,
        lineHeightStyle = NastaliqLineHeightStyle,
    ),
    labelLarge = TextStyle(
        fontFamily = JameelNooriNastaliqFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 32.sp,
        lineHeightStyle = NastaliqLineHeightStyle,
    ),
    labelMedium = TextStyle(
        fontFamily = JameelNooriNastaliqFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 17.sp,
        lineHeight = 34.sp,
        lineHeightStyle = NastaliqLineHeightStyle,
    ),
    labelSmall = TextStyle(
        fontFamily = JameelNooriNastaliqFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 32.sp,
        lineHeightStyle = NastaliqLineHeightStyle,
    ),
)

/**
 * Hindi body text uses Noto Sans Devanagari.
 */
val HindiAppTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = NotoSansDevanagariFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        lineHeight = 42.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = NotoSansDevanagariFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 24.sp,
        lineHeight = 34.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = NotoSansDevanagariFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        lineHeight = 30.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = NotoSansDevanagariFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        lineHeight = 26.sp,
    ),
    bodyLarge = TextStyle(
        fontFamily = NotoSansDevanagariFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 26.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = NotoSansDevanagariFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = NotoSansDevanagariFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    ),
)

/**
 * Urdu captions are scaled by 1.6, to at least 18sp; other languages keep the given size.
 */
fun captionSize(language: String, size: TextUnit): TextUnit =
    if (language == "ur") (size.value * 1.6f).coerceAtLeast(18f).sp else size

/**
 * Urdu captions get a line height of twice their caption size; other languages leave it unspecified.
 */
fun captionLineHeight(language: String, size: TextUnit): TextUnit =
    if (language == "ur") (captionSize(language, size).value * 2.0f).sp else TextUnit.Unspecified

/**
 * The line height is exactly twice the 21sp size. This matches the two-to-one ratio that
 * captionLineHeight applies to Urdu captions.
 */
val UrduQuestionStyle: TextStyle = TextStyle(
    fontFamily = JameelNooriNastaliqFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 21.sp,
    lineHeight = 42.sp,
    lineHeightStyle = NastaliqLineHeightStyle,
)

/**
 * At 18sp over 38sp, the line height is slightly more than double the size, unlike bodyLarge in
 * UrduAppTypography, which uses the same 18sp size with a 36sp line height.
 */
val UrduOptionStyle: TextStyle = TextStyle(
    fontFamily = JameelNooriNastaliqFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 18.sp,
    lineHeight = 38.sp,
    lineHeightStyle = NastaliqLineHeightStyle,
)

/**
 * This is a SemiBold style, so through NotoSansDevanagariFamily it renders with the bold font
 * file, and the 30sp line height is about 1.6 times the 19sp size.
 */
val HindiQuestionStyle: TextStyle = TextStyle(
    fontFamily = NotoSansDevanagariFamily,
    fontWeight = FontWeight.SemiBold,
    fontSize = 19.sp,
    lineHeight = 30.sp,
)

/**
 * Uses the same 16sp size as bodyLarge in HindiAppTypography but with a tighter 24sp line height
 * instead of 26sp. Like every Hindi style, it sets no lineHeightStyle.
 */
val HindiOptionStyle: TextStyle = TextStyle(
    fontFamily = NotoSansDevanagariFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 16.sp,
    lineHeight = 24.sp,
)

/**
 * Arabic verse text style, set in Amiri.
 */
val ArabicVerseStyle: TextStyle = TextStyle(
    fontFamily = AmiriArabicFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 20.sp,
    lineHeight = 40.sp,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/**
 * At 22sp, this is the largest Urdu body-text style defined outside the Typography sets, and its
 * 46sp line height matches headlineMedium in UrduAppTypography.
 */
val UrduTranslationStyle: TextStyle = TextStyle(
    fontFamily = JameelNooriNastaliqFamily,
    fontWeight = FontWeight.Normal,
    fontSize = 22.sp,
    lineHeight = 46.sp,
    lineHeightStyle = NastaliqLineHeightStyle,
)
