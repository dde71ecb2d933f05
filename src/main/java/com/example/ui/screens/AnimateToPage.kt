package com.example.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

/**
 * Animates the pager to [page] with a 450 ms fast-out-slow-in tween.
 */
suspend fun animateToPage(pagerState: PagerState, page: Int) {
    // Suspends until the scroll animation ends; cancelling the calling coroutine stops it
    // part-way.
    pagerState.animateScrollToPage(
        page = page, animationSpec = tween(durationMillis = 450, easing = FastOutSlowInEasing)
    )
}
