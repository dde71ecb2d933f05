/*
 * Names five onboarding stages, whose ordinals follow declaration order from SPLASH to AUTH.
 */
package com.example.ui.screens

enum class OnboardingStage {
    SPLASH,
    LANGUAGE,
    PERMISSIONS,
    FEATURES,
    AUTH
}
