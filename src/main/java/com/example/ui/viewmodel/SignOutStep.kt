package com.example.ui.viewmodel

/**
 * The state of the sign-out flow: nothing in progress, the confirmation dialog is open, or a
 * final save is in flight.
 */
sealed interface SignOutStep {
    /** Nothing in progress. */
    data object Idle : SignOutStep

    /** The confirmation dialog is open. */
    data class Confirm(val saved: Boolean) : SignOutStep

    /** A final save is running. */
    data object Saving : SignOutStep
}
