package com.example.ui.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.sin

/** Break animation length. */
const val HEART_BREAK_MILLIS = 900

// Heart red with a lighter tint for the hurt flash.
private val HeartRed = Color(0xFFE11D48)
private val HeartRedLight = Color(0xFFFB7185)

// Normalized (0..1) crack path running down the seam, used to animate the
// split-heart loss. A jagged, zig-zag seam.
private val crack = listOf(
    Offset(0.50f, 0.18f),
    Offset(0.57f, 0.36f),
    Offset(0.44f, 0.50f),
    Offset(0.56f, 0.66f),
    Offset(0.50f, 0.94f)
)

// Normalized to a 0..1 unit square (y down, x centered on 0.5). The heart is a
// rounded top with a clear V-notch and a sharply pointed bottom tip.
private val heartShape: Path = Path().apply {
    moveTo(0.5f, 0.92f)                           // bottom tip
    cubicTo(0.05f, 0.60f, 0.02f, 0.28f, 0.22f, 0.14f) // left lobe (left of notch)
    cubicTo(0.36f, 0.05f, 0.47f, 0.14f, 0.50f, 0.26f) // into the notch apex
    cubicTo(0.53f, 0.14f, 0.64f, 0.05f, 0.78f, 0.14f) // right lobe
    cubicTo(0.98f, 0.28f, 0.95f, 0.60f, 0.50f, 0.92f) // back to tip
    close()
}

/**
 * Both halves share the crack edge, so they meet with no gap or overlap. The -0.2 and 1.2 corners
 * push each clip region past the unit square, so nothing at the border is lost.
 */
private fun halfPath(left: Boolean): Path {
    val oob = if (left) -0.2f else 1.2f
    return Path().apply {
        moveTo(oob, -0.2f)
        lineTo(0.5f, -0.2f)
        for (p in crack) lineTo(p.x, p.y)
        lineTo(0.5f, 1.2f)
        lineTo(oob, 1.2f)
        close()
    }
}

private val leftHalf = halfPath(true)
private val rightHalf = halfPath(false)

/** Draws the heart path in the unit square with a solid fill (default [HeartRed]) +
 * a small highlight. Returns nothing; the caller only calls inside a Canvas. */
private fun DrawScope.drawFullHeart(fill: Color = HeartRed) {
    drawPath(heartShape, fill)
    // A small light glint on the upper-left lobe.
    drawCircle(
        color = Color.White.copy(alpha = 0.35f),
        radius = 0.07f,
        center = Offset(0.27f, 0.30f)
    )
}

private fun DrawScope.drawEmptyHeart(color: Color) {
    drawPath(heartShape, color.copy(alpha = color.alpha * 0.10f))
    // The stroke width is in unit space: 0.07 of a 22dp slot is about 1.5dp.
    drawPath(heartShape, color.copy(alpha = color.alpha * 0.55f), style = Stroke(width = 0.07f, join = StrokeJoin.Round))
}

/**
 * One heart slot. When it transitions full -> empty it animates a split-heart
 * loss: the heart cracks along the seam, then the two halves fall and fade.
 * Empty slots stay as faint outlines.
 */
@Composable
private fun HeartSlot(full: Boolean, size: Dp, emptyColor: Color) {
    // Break animation progress: 0f starts the break, 1f means settled.
    val progress = remember { Animatable(1f) }
    // Starts at the first value seen, so a slot that is first composed empty shows its outline
    // without playing a break.
    var wasFull by remember { mutableStateOf(full) }

    // Keyed on full, so a new value cancels any running break. wasFull is only updated after
    // animateTo returns, which keeps the break state in place while the animation plays.
    LaunchedEffect(full) {
        when {
            wasFull && !full -> {
                progress.snapTo(0f)
                progress.animateTo(1f, tween(HEART_BREAK_MILLIS, easing = LinearEasing))
            }
            // Regaining a heart snaps straight to settled with no reverse animation.
            !wasFull && full -> progress.snapTo(1f)
        }
        wasFull = full
    }

    Canvas(modifier = Modifier.size(size)) {
        // Render the shape in a fixed logical 1x1 space, scaled to the slot.
        val side = this.size.width
        // A fresh loss before the effect has snapped to 0 starts at 0 instead of
        // reading as already settled.
        val p = if (wasFull && !full && progress.value >= 1f) 0f else progress.value
        // Uses the width only, so the slot is assumed square, as Modifier.size makes it.
        val shapePx = side
        withTransform({ scale(shapePx, shapePx, Offset.Zero) }) {
            when {
                // Intact heart.
                full -> drawFullHeart()
                // Settled, fully broken -> just the faint outline.
                p >= 1f -> drawEmptyHeart(emptyColor)
                // 1) CRACKING (0 -> ~28%): heart pulses, tilts, and the seam
                //    draws itself, classic hurt-flash "you're losing health".
                p < 0.28f -> {
                    val c = p / 0.28f
                    // Four pi gives two full swings. The amplitude goes from 7 degrees down to 4.2
                    // at the end of cracking.
                    val tilt = sin(c * 4f * kotlin.math.PI.toFloat()) * 7f * (1f - c * 0.4f)
                    // Grows to 1.18 at mid-crack and is back to 1 when the halves split.
                    val pulse = 1f + 0.18f * kotlin.math.sin(c * kotlin.math.PI.toFloat())
                    withTransform({ rotate(tilt, Offset(0.5f, 0.55f)) }) {
                        withTransform({ scale(pulse, pulse, Offset(0.5f, 0.55f)) }) {
                            drawFullHeart(fill = HeartRedLight)
                            // With 5 points, c = 0.5 gives drawn = 2.5 and whole = 2, so the seam
                            // reaches crack[2]. Below c = 0.2 only moveTo runs, so no seam shows
                            // yet.
                            val drawn = (crack.size * c).coerceAtMost(crack.size.toFloat())
                            val whole = drawn.toInt()
                            val crackPath = Path().apply {
                                moveTo(crack[0].x, crack[0].y)
                                for (i in 1 until crack.size) {
                                    if (i <= whole) lineTo(crack[i].x, crack[i].y)
                                }
                            }
                            drawPath(crackPath, Color.White, style = Stroke(width = 0.045f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        }
                    }
                }
                // 2) SHATTER + FALL (28% -> 100%): halves split, drift down, spin
                //    slightly, and fade.
                else -> {
                    // Maps p from 0.28..1 onto 0..1. For example, p = 0.64 gives f = 0.5.
                    val f = (p - 0.28f) / (1f - 0.28f)
                    // Quadratic drop: 0.275 at f = 0.5 and 1.1 at the end, more than a full slot
                    // height.
                    val drop = f * f * 1.1f          // accelerate downward
                    val alpha = (1f - f).coerceIn(0f, 1f)
                    // Goes from 0.048 to 0.168, so the halves are already apart when this phase
                    // begins.
                    val spread = 0.12f * (0.4f + f)  // drift outward

                    // The empty outline fades in as the halves fall away.
                    drawEmptyHeart(emptyColor.copy(alpha = emptyColor.alpha * (f * 1.4f).coerceAtMost(1f)))

                    for (isLeft in listOf(true, false)) {
                        val sign = if (isLeft) -1f else 1f
                        val dx = sign * spread
                        val dy = drop
                        // Left half turns one way and right half the other, up to 38 degrees,
                        // pivoting near the tip.
                        val spin = sign * 38f * f
                        withTransform({ translate(dx, dy) }) {
                            withTransform({ rotate(spin, Offset(0.5f, 0.9f)) }) {
                                val halfShape = if (isLeft) leftHalf else rightHalf
                                withTransform({ clipPath(halfShape, androidx.compose.ui.graphics.ClipOp.Intersect) }) {
                                    drawPath(heartShape, HeartRed.copy(alpha = alpha))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Classic-arcade hearts bar. Shows [max] heart slots, of which [remaining] are
 * full; each lost heart draws an animated split crack which settles to an empty
 * faint outline.
 */
@Composable
fun HeartsBar(
    max: Int,
    remaining: Int,
    modifier: Modifier = Modifier,
    heartSize: Dp = 22.dp,
    emptyColor: Color = Color(0xFF94A3B8)
) {
    // Zero or negative max still draws one slot.
    val safeMax = max.coerceAtLeast(1)
    val safeHearts = remaining.coerceIn(0, safeMax)

    Row(
        modifier = modifier
            .testTag("hearts_indicator")
            .semantics(mergeDescendants = false) {
                // Reads the clamped counts, so it always matches what is drawn.
                contentDescription = "Hearts: $safeHearts of $safeMax"
            },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Hearts fill from the left, so each loss empties and animates the rightmost full slot.
        repeat(safeMax) { index ->
            HeartSlot(full = index < safeHearts, size = heartSize, emptyColor = emptyColor)
        }
    }
}
