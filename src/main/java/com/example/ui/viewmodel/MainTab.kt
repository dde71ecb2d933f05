/*
 * Three tab values whose ordinal follows declaration order, with HOME at zero.
 */
package com.example.ui.viewmodel

// Navigation tabs
enum class MainTab {
    HOME,
    HISTORY,
    PROFILE;
}
