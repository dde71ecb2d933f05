/*
 * Sealed interface whose singleton objects allow exhaustive when checks over screens.
 */
package com.example.ui.viewmodel

// Top-level screens of the app
sealed interface AppScreen {
    object Welcome : AppScreen
    object ChooseUsername : AppScreen
    object Permissions : AppScreen
    object MainHub : AppScreen
    object Quiz : AppScreen
    object LessonResult : AppScreen
    object Settings : AppScreen
}
