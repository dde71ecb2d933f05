/*
 * Paints an animated sky behind arbitrary composable content. One infinite transition yields three
 * looping floats (cloud drift, bird travel, wing flap), and all three are read inside a single
 * Canvas, so every frame redraws every layer. The surface colour's luminance picks a dark or light
 * palette, and that flag is passed down to each private DrawScope helper. The helpers run in a
 * fixed order (stars, clouds, birds, silhouettes), so each later layer paints over the earlier
 * ones, and the content is composed last, above the Canvas.
 */
package com.example.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import com.example.ui.theme.SoftSage
import kotlin.math.sin

/**
 * Reusable animated sky background.
 * Draws a vertical sky gradient, twinkling stars (dark mode only), slowly drifting clouds,
 * gliding birds and mosque minaret/dome silhouettes behind the given content.
 */
@Composable
fun LivingIslamicSkyBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // A surface luminance below one half counts as dark, and that choice also switches the star
    // layer on.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    // Continuous infinite animations
    val infiniteTransition = rememberInfiniteTransition(label = "living_sky")

    // Clouds horizontal drift translation (loops from 0f to 1f)
    val cloudProgress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 35000, easing = LinearEasing), // 35 seconds loop
            repeatMode = RepeatMode.Restart
        ),
        label = "clouds"
    )

    // Birds flight path progress (loop smoothly from 0f to 1f)
    val birdProgress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 18000, easing = LinearEasing), // 18 seconds loop
            repeatMode = RepeatMode.Restart
        ),
        label = "birds"
    )

    // Wings flapping scale factor (oscillating up and down continuously)
    val wingFlap by infiniteTransition.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 380, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "wings"
    )

    // Sky gradient colors
    val skyGradient = if (isDark) {
        // Brush.verticalGradient spreads these colours top to bottom in list order, so the first
        // entry is the colour at the top of the sky.
        listOf(
            Color(0xFF031A13),
            Color(0xFF072C20),
            Color(0xFF0B132B)
        )
    } else {
        listOf(
            Color(0xFFEAF8F1),
            Color(0xFFF0FDF4),
            Color(0xFFF8FAFC)
        )
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(skyGradient))
    ) {
        // The delegated animation values are read inside this draw lambda, so each animation frame
        // redraws the Canvas with the new values.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height

            // 1. Draw stars (only in dark mode)
            if (isDark) {
                // Stars reuse cloudProgress rather than a clock of their own, so the twinkle
                // pattern repeats with the 35-second cloud loop.
                drawStars(width, height, cloudProgress)
            }

            // 2. Draw drifting clouds
            drawDriftingClouds(width, height, cloudProgress, isDark)

            // 3. Draw gliding flapping birds
            drawGlidingBirds(width, height, birdProgress, wingFlap, isDark)

            // 4. Mosque silhouettes at the bottom
            drawMosqueSilhouettes(width, height, isDark)
        }

        // Content is composed after the Canvas inside the Box, so it is drawn on top of the whole
        // sky.
        content()
    }
}

// Fixed star positions: relative x, relative y, radius
private val starField = listOf(
    Triple(0.08f, 0.05f, 1.6f),
    Triple(0.19f, 0.14f, 1.2f),
    Triple(0.27f, 0.04f, 1.4f),
    Triple(0.36f, 0.19f, 1.1f),
    Triple(0.44f, 0.08f, 1.8f),
    Triple(0.55f, 0.16f, 1.2f),
    Triple(0.63f, 0.03f, 1.3f),
    Triple(0.71f, 0.12f, 1.7f),
    Triple(0.79f, 0.21f, 1.1f),
    Triple(0.86f, 0.06f, 1.5f),
    Triple(0.93f, 0.17f, 1.2f),
    Triple(0.14f, 0.27f, 1.0f),
    Triple(0.52f, 0.28f, 1.0f),
    Triple(0.90f, 0.31f, 1.1f)
)

private fun DrawScope.drawStars(width: Float, height: Float, progress: Float) {
    // Each Triple is destructured as fractional x, fractional y and base radius, and the list
    // index becomes the star's phase offset.
    starField.forEachIndexed { index, (relX, relY, radius) ->
        val centerX = width * relX
        val centerY = height * relY
        // Twinkle alpha oscillates with progress, phase-shifted per star
        val timeTwinkle = (sin((progress * 8f * 2f * Math.PI.toFloat()) + index) * 0.3f + 0.55f)
        // The sine argument is progress·16π plus the index, giving eight twinkles per loop, each
        // shifted one radian from the previous star. The alpha 0.55 ± 0.3 ranges from 0.25 to
        // 0.85, inside the coerce bounds. The drawn radius is 1.4 times the table value, so 1.6
        // becomes 2.24 px.
        drawCircle(
            color = Color(0xFFE0F2FE).copy(alpha = timeTwinkle.coerceIn(0.2f, 0.9f)),
            radius = radius * 1.4f,
            center = Offset(centerX, centerY)
        )
    }
}

private fun DrawScope.drawDriftingClouds(width: Float, height: Float, progress: Float, isDark: Boolean) {
    val cloudColor = if (isDark) Color(0xFF7DD3FC).copy(alpha = 0.14f) else Color(0xFFFFFDF5).copy(alpha = 0.85f)

    // draw cloud path 1
    val startX1 = -150f
    val totalW1 = width + 300f
    // Cloud 1 travels a span of width + 300 starting at −150, so it enters and leaves off-screen.
    // With width 1000 and progress 0.5: 1300·0.5 = 650, plus −150 gives x = 500. At progress 1 the
    // modulo yields 0, which matches the starting point.
    val xPos1 = (totalW1 * progress) % totalW1 + startX1
    val yPos1 = height * 0.12f
    drawCircle(cloudColor, 55f, Offset(xPos1, yPos1))
    drawCircle(cloudColor, 75f, Offset(xPos1 + 45f, yPos1 - 15f))
    drawCircle(cloudColor, 60f, Offset(xPos1 + 100f, yPos1))
    drawCircle(cloudColor, 45f, Offset(xPos1 + 140f, yPos1 + 5f))

    // draw cloud path 2
    val startX2 = -170f
    val totalW2 = width + 350f
    // Cloud 2 moves at 0.7 speed from a 0.5 phase, so its factor exceeds 1 and the modulo wraps
    // it. With width 1000: progress 0 gives 675 − 170 = 505, and progress 0.8 gives 1431 % 1350 =
    // 81, so x = −89.
    val xPos2 = (totalW2 * (progress * 0.7f + 0.5f)) % totalW2 + startX2
    val yPos2 = height * 0.06f
    drawCircle(cloudColor, 45f, Offset(xPos2, yPos2))
    drawCircle(cloudColor, 65f, Offset(xPos2 + 40f, yPos2 - 12f))
    drawCircle(cloudColor, 50f, Offset(xPos2 + 85f, yPos2))

    // draw cloud path 3
    val startX3 = -140f
    val totalW3 = width + 280f
    // Cloud 3 moves 1.2 times as fast from a 0.2 phase. With width 1000 and progress 0.9:
    // 1.28·1280 = 1638.4 % 1280 = 358.4, minus 140 gives x = 218.4.
    val xPos3 = (totalW3 * (progress * 1.2f + 0.2f)) % totalW3 + startX3
    val yPos3 = height * 0.22f
    drawCircle(cloudColor, 40f, Offset(xPos3, yPos3))
    drawCircle(cloudColor, 55f, Offset(xPos3 + 35f, yPos3 - 10f))
    drawCircle(cloudColor, 45f, Offset(xPos3 + 75f, yPos3))
}

private fun DrawScope.drawGlidingBirds(width: Float, height: Float, progress: Float, wingFlap: Float, isDark: Boolean) {
    val birdColor = if (isDark) Color(0xFF34D399).copy(alpha = 0.85f) else Color(0xFF044E34).copy(alpha = 0.6f)

    // Helper function to render a stylized gliding bird path shape with flapping wings
    fun drawFlappingBird(offsetX: Float, baseY: Float, scale: Float) {
        val startX = -80f
        val totalW = width + 200f
        // offsetX is added in pixels before the modulo, so a bird wraps back to −80 once it passes
        // width + 120. With width 1000, progress 0.5 and offset 45: (600 + 45) % 1200 = 645, so x
        // = 565.
        val currentX = (totalW * progress + offsetX) % totalW + startX
        // The bob depends on horizontal position, not time, making one sine wave of ±20 px across
        // the screen width. At x = width/4 the sine is 1, so the bird sits 20 px below baseY.
        val currentY = baseY + sin((currentX / width) * 2f * Math.PI.toFloat()) * 20f
        
        // Wing lift follows the flap oscillation, scaled by bird size
        val span = 8f * wingFlap * scale
        // span swings between −8·scale and +8·scale as wingFlap reverses every 380 ms. Negative
        // values push the wing control points below the body, so the wings droop.
        val wingWidth = 14f * scale

        // Each wing is an open quadratic stroke from the body point. Its tip sits half a span
        // above the body and its control point a full span above.
        val path = Path().apply {
            moveTo(currentX, currentY)
            // Draw left wing
            quadraticTo(
                currentX - wingWidth / 2f, currentY - span,
                currentX - wingWidth, currentY - span * 0.5f
            )
            // Moving back to the body point starts the right wing as its own subpath, so it is not
            // joined to the left wing's tip.
            moveTo(currentX, currentY)
            // Draw right wing
            quadraticTo(
                currentX + wingWidth / 2f, currentY - span,
                currentX + wingWidth, currentY - span * 0.5f
            )
        }

        // Stroke width scales with the bird, so the 0.75 bird draws a 1.8 px line.
        drawPath(
            path = path,
            color = birdColor,
            style = Stroke(width = 2.4f * scale)
        )
    }

    // Draw a small flock of birds
    drawFlappingBird(0.0f, height * 0.14f, 1.0f)
    // These small offsets keep the three birds close together as one flock. Their differing baseY
    // and scale values give the flock its depth.
    drawFlappingBird(45f, height * 0.16f, 0.85f)
    drawFlappingBird(25f, height * 0.11f, 0.75f)
}

private fun DrawScope.drawMosqueSilhouettes(width: Float, height: Float, isDark: Boolean) {
    // Silhouettes and the dome use separate alphas, and in light mode both are tints of SoftSage.
    val silhouetteColor = if (isDark) Color(0xFF10B981).copy(alpha = 0.16f) else SoftSage.copy(alpha = 0.28f)
    val archColor = if (isDark) Color(0xFF6EE7B7).copy(alpha = 0.1f) else SoftSage.copy(alpha = 0.20f)

    // Minaret 1 (Left Side)
    val leftX = 30f
    val minaH = 240f
    val minaW = 24f
    // Every shape stands on the canvas bottom edge, and the minaret sizes are fixed pixels that do
    // not scale with the canvas.
    val baseY = height

    // Tower Body
    drawRect(
        color = silhouetteColor,
        topLeft = Offset(leftX, baseY - minaH),
        size = Size(minaW, minaH)
    )
    // Balconies around the tower
    drawRect(
        color = silhouetteColor,
        topLeft = Offset(leftX - 6f, baseY - minaH + 40f),
        size = Size(minaW + 12f, 8f)
    )
    // This narrower balcony sits 5 px below the tower top, above the wider one placed 40 px down.
    drawRect(
        color = silhouetteColor,
        topLeft = Offset(leftX - 4f, baseY - minaH + 5f),
        size = Size(minaW + 8f, 6f)
    )
    // Spire on top
    val spireMino = Path().apply {
        // The triangular spire shares the tower's top edge as its base and peaks 35 px above it.
        moveTo(leftX, baseY - minaH)
        lineTo(leftX + minaW / 2f, baseY - minaH - 35f)
        lineTo(leftX + minaW, baseY - minaH)
        close()
    }
    drawPath(spireMino, silhouetteColor)

    // Minaret 2 (Right Side)
    val rightX = width - 50f
    // With rightX = width − 50 and a width of 24, the right tower's outer edge stays 26 px inside
    // the canvas.
    val min2Height = 220f
    val min2Width = 24f

    // Second Tower
    drawRect(
        color = silhouetteColor,
        topLeft = Offset(rightX, baseY - min2Height),
        size = Size(min2Width, min2Height)
    )
    // Balcony on the tower
    drawRect(
        color = silhouetteColor,
        topLeft = Offset(rightX - 5f, baseY - min2Height + 40f),
        size = Size(min2Width + 10f, 7f)
    )
    // Spire on top
    val spireMin2 = Path().apply {
        moveTo(rightX, baseY - min2Height)
        lineTo(rightX + min2Width / 2f, baseY - min2Height - 30f)
        lineTo(rightX + min2Width, baseY - min2Height)
        close()
    }
    drawPath(spireMin2, silhouetteColor)

    // Central dome
    val centralX = width * 0.5f
    val domeRadius = 75f
    // The dome base sits 100 px above the bottom, and its apex rises 1.55·75 = 116.25 px higher,
    // so the top is at height − 216.25.
    val domeBaseY = baseY - 100f
    val domePath = Path().apply {
        // Two mirrored cubic segments meet at the apex, one rising from the left base corner and
        // one descending to the right.
        moveTo(centralX - domeRadius, domeBaseY)
        // dome contour
        cubicTo(
            centralX - domeRadius, domeBaseY - domeRadius * 1.1f, // arch edge
            centralX - domeRadius * 0.2f, domeBaseY - domeRadius * 1.4f, // dome bulb
            centralX, domeBaseY - domeRadius * 1.55f // apex
        )
        cubicTo(
            centralX + domeRadius * 0.2f, domeBaseY - domeRadius * 1.4f,
            centralX + domeRadius, domeBaseY - domeRadius * 1.1f,
            centralX + domeRadius, domeBaseY // arch edge
        )
        // Closing the path adds the straight base line between the two bottom corners.
        close()
    }
    // The hall rectangle is 180 px wide (90 px either side of centre) and 100 px tall. It starts
    // where the dome ends, so it reaches exactly the bottom edge without overlapping the dome.
    drawPath(domePath, archColor)
    // give the hall a base building
    drawRect(
        color = archColor,
        topLeft = Offset(centralX - domeRadius * 1.2f, domeBaseY),
        size = Size(domeRadius * 2.4f, 100f)
    )
}
