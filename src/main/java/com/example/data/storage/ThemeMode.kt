/*
 * Lists the three theme modes: follow the system, always light, or always dark.
 */
package com.example.data.storage

enum class ThemeMode { SYSTEM, LIGHT, DARK }
