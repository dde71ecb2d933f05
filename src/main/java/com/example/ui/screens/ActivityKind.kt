/*
 * Outcome of a history record; any status other than "failed", even a missing one, counts as
 * COMPLETED.
 */
package com.example.ui.screens

enum class ActivityKind { COMPLETED, FAILED }
