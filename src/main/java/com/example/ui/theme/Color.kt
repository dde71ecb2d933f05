package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Green Colors
val PrimaryGreen = Color(0xFF06764E)
val PrimaryGreenDark = Color(0xFF044E34) // Deep green
/**
 * An alias, so EmeraldDark always matches PrimaryGreenDark and the deep green changes in one
 * place.
 */
val EmeraldDark = PrimaryGreenDark

// Complementary Accent Colors
val TealAccent = Color(0xFF3CA9B3)
val SoftSage = Color(0xFF95BEB5)
val PurpleAccent = Color(0xFF6949B0)
val GoldAccent = Color(0xFFFBBF24)

// Vibrant Colors
val PrimaryGreenVibrant = Color(0xFF10B981)
val TealVibrant = Color(0xFF38BDF8)

// Gold for streaks/gamification accents
val GoldStreak = Color(0xFFF59E0B) // Vibrant gamification gold
val WrongRed = Color(0xFFE11D48)      // Vibrant red
val CorrectGreen = Color(0xFF059669)   // Deep correct green

// Surface and Background Colors for Light Mode
val LightBackground = Color(0xFFF4F8F6) // Very subtle green base
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFE6F0EC)
val LightTextPrimary = Color(0xFF0F172A)
val LightTextSecondary = Color(0xFF475569)

// Surface and Background Colors for Dark Mode
val DarkBackground = Color(0xFF0F172A)
val DarkSurface = Color(0xFF1E293B)
val DarkSurfaceVariant = Color(0xFF334155)
val DarkTextPrimary = Color(0xFFF8FAFC)
val DarkTextSecondary = Color(0xFF94A3B8)
