package com.example.ui.design

import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import com.example.data.storage.UserPreferences

/**
 * A two-finger pinch anywhere inside this element scales the text: from [current], clamped as the
 * preferences clamp it, reported through [onScale]; [onEnd] runs when the last finger lifts.
 * One-finger touches pass through untouched.
 *
 * Each new scale gives the screen a new density, and a density change restarts this handler in
 * the middle of the pinch, so no state is kept between events: the scale goes on from [current],
 * and every lift of the last finger calls [onEnd] (which does nothing when no pinch is live).
 */
fun Modifier.pinchTextZoom(current: () -> Float, onScale: (Float) -> Unit, onEnd: () -> Unit): Modifier =
    pointerInput(current, onScale, onEnd) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.changes.count { it.pressed } >= 2) {
                    onScale((current() * event.calculateZoom()).coerceIn(UserPreferences.MIN_TEXT_SCALE, UserPreferences.MAX_TEXT_SCALE))
                    event.changes.forEach { it.consume() }
                } else if (event.changes.none { it.pressed }) onEnd()
            }
        }
    }
