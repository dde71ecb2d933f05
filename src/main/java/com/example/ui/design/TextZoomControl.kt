/*
 * Draws a floating text-size control: a small "Aa" handle that, when tapped, animates into a card
 * holding a percentage readout, A-/A+ buttons, a slider, Reset, and a Done button that collapses
 * it again. The scale is not stored here. TextZoomPanel shows the scale it receives and reports
 * every change through onScaleChange, so the caller must keep the value and pass it back before
 * the readout and slider move. Button steps and slider drags pass through snap and land on
 * multiples of 0.05, while Reset sends exactly 1f. The only local state is the open/closed flag in
 * TextZoomControl.
 */
package com.example.ui.design

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.storage.UserPreferences
import kotlin.math.roundToInt

// ─────────────────────────────────────────────────────────
//  TEXT ZOOM CONTROL  · شريط "زوم النص" العائم
// ─────────────────────────────────────────────────────────

/** خطوة الضبط: 0.5× … 1.5× بخطوات صغيرة وحادّة. */
private const val STEP = 0.1f

/**
 * لوحة التحكّم (بدون تغليف بطاقة).
 *  الحساسية العالية: زر A± يعطي خطوات صغيرة حادّة، والنسبة تتغيّر فورياً.
 */
@Composable
fun TextZoomPanel(
    scale: Float,
    onScaleChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The slider range and both button clamps share these bounds, so a scale outside them can only
    // come from the caller or from Reset.
    val min = UserPreferences.MIN_TEXT_SCALE
    val max = UserPreferences.MAX_TEXT_SCALE
    // اللوحة دائماً بحجم خطوط اعتياديّ (مقياس خط 1×) حتّى لو التطبيق مكبّر.
    val ambient = LocalDensity.current
    // Keeps the ambient pixel density but forces fontScale to 1, so every sp size below renders
    // the same whatever font scale the surrounding LocalDensity carries.
    CompositionLocalProvider(
        LocalDensity provides Density(ambient.density, fontScale = 1f),
    ) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── النسبة المئوية الحالية ──
        Text(
            text = "${(scale * 100f).roundToInt()}%",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.testTag("text_zoom_percent"),
        )
        // Holds the A- button, slider and A+ button in one line, spaced 8dp apart, with the slider
        // in the middle.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ZoomButton("A-", small = true, tag = "text_zoom_minus") {
                // STEP is 0.1, so from 1.0 one tap asks for 0.9. The value is clamped to min first
                // and then snapped, which absorbs float drift such as 0.8999999.
                onScaleChange(snap((scale - STEP).coerceAtLeast(min)))
            }
            // Each drag frame is snapped before it is reported. For example, a raw 0.937 becomes
            // 0.95, so the thumb moves in 0.05 jumps once the caller feeds the value back as
            // scale.
            Slider(
                value = scale,
                onValueChange = { onScaleChange(snap(it)) },
                valueRange = min..max,
                modifier = Modifier
                    .width(150.dp)
                    .testTag("text_zoom_slider"),
            )
            ZoomButton("A+", small = false, tag = "text_zoom_plus") {
                // This mirrors A-: clamp to max first, then snap to the 0.05 grid.
                onScaleChange(snap((scale + STEP).coerceAtMost(max)))
            }
        }
        // ── إعادة لـ 100% بنقرة ──
        Text(
            text = "Reset",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .testTag("text_zoom_reset")
                .clip(RoundedCornerShape(10.dp))
                .clickable { onScaleChange(1f) }
                .padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
    }
}

/** تقريب لخُطوات 0.05 لإزالة أي نتوء عشري بعد السحب. */
private fun snap(v: Float): Float {
    // Multiplying by 20 counts twentieths. For example, 1.1000001 gives 22.000002, which rounds to
    // 22, and 22 / 20 gives 1.1. Ties round up, as with roundToInt, and the result is not clamped
    // to any range.
    val steps = (v * 20f).roundToInt()
    return steps / 20f
}

/**
 * A 36dp circular tap target shared by A- and A+. The small flag picks only the label size, 13sp
 * or 17sp.
 */
@Composable
private fun ZoomButton(
    label: String,
    small: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // The clip comes before background and clickable, so both the tint and the ripple stay inside
    // the circle.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(36.dp)
            .testTag(tag)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f))
            .clickable(onClick = onClick),
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.primary,
            fontSize = if (small) 13.sp else 17.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * الشريط العائم: زر "Aa" صغير شبه شفّاف. عند فتحه تتوسّع البطاقة
 * مع النسبة المئوية وشريط التمرير وأزرار A± وزرّ "Done".
 */
@Composable
fun TextZoomControl(
    scale: Float,
    onScaleChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uses remember rather than saved state, so the control starts collapsed each time it enters
    // composition.
    var open by remember { mutableStateOf(false) }
    val ambient = LocalDensity.current

    // The horizontal padding is added outside the caller's modifier chain, so it wraps both the
    // handle and the expanded card.
    Box(modifier = modifier.padding(horizontal = 6.dp)) {
        CompositionLocalProvider(
            LocalDensity provides Density(ambient.density, fontScale = 1f),
        ) {
            // Switches between the handle and the card on the boolean. The incoming view fades and
            // scales up from 0.85 over 180ms, and the outgoing one shrinks back to 0.85 over a
            // shorter 120ms. TopStart anchors the size change to the top-left corner.
            AnimatedContent(
                targetState = open,
                contentAlignment = Alignment.TopStart,
                transitionSpec = {
                    (fadeIn(tween(180)) +
                        scaleIn(tween(180), initialScale = 0.85f))
                        .togetherWith(
                            fadeOut(tween(120)) + scaleOut(tween(120), targetScale = 0.85f),
                        )
                },
                label = "text_zoom",
            ) { isOpen ->
                if (!isOpen) {
                    // زر مصغّر شبه شفّاف
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .testTag("text_zoom_handle")
                            .clip(RoundedCornerShape(14.dp))
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.55f))
                            .clickable { open = true }
                            .padding(horizontal = 7.dp, vertical = 10.dp),
                    ) {
                        // The handle is drawn at 0.55 surface alpha and 0.9 primary alpha, so it
                        // stays faint over the content beneath.
                        Text(
                            text = "Aa",
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.9f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                } else {
                    // The card has a 10dp shadow and a faint primary border so it stands out from
                    // the content it floats over.
                    Surface(
                        shape = RoundedCornerShape(22.dp),
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(
                            1.dp,
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.25f),
                        ),
                        shadowElevation = 10.dp,
                        modifier = Modifier.testTag("text_zoom_card"),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The panel gets the same scale and callback, so any change inside it
                            // goes straight to the caller. Done below only closes the card and
                            // leaves the scale unchanged.
                            TextZoomPanel(scale = scale, onScaleChange = onScaleChange)
                            // ── زرّ "تمّ" ──
                            Text(
                                text = "Done",
                                color = MaterialTheme.colorScheme.onPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier
                                    .testTag("text_zoom_done")
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(MaterialTheme.colorScheme.primary)
                                    .clickable { open = false }
                                    .padding(horizontal = 22.dp, vertical = 8.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
