package com.example.ui.design

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import com.example.data.storage.UserPreferences

/**
 * A two-finger pinch anywhere inside this element scales the text: from [current] when the pinch
 * begins, clamped as the preferences clamp it, reported through [onScale]; [onEnd] runs when the
 * fingers lift. One-finger touches pass through untouched.
 */
fun Modifier.pinchTextZoom(current: () -> Float, onScale: (Float) -> Unit, onEnd: () -> Unit): Modifier =
    pointerInput(current, onScale, onEnd) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            var scale: Float? = null
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.changes.count { it.pressed } >= 2) {
                    val zoom = event.calculateZoom()
                    val next = ((scale ?: current()) * zoom).coerceIn(UserPreferences.MIN_TEXT_SCALE, UserPreferences.MAX_TEXT_SCALE)
                    scale = next
                    onScale(next)
                    event.changes.forEach { it.consume() }
                }
            } while (event.changes.any { it.pressed })
            if (scale != null) onEnd()
        }
    }
