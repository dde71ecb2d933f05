/*
 * Shows a full-screen, swipeable review of quiz answers, newest first, in English, Urdu or Hindi.
 * AnswerReviewDialog hosts ReviewContent, which reverses the records so pager page 0 holds the
 * newest one. ReviewContent draws the header tally, a page counter, the pager, Earlier/Later pills
 * and a sliding window of progress dots, all driven by one pager state. Each page is a ReviewCard
 * that lists the options through ReviewOption, then an optional explanation and the first source.
 * The small helper tr picks the string for the language code, and every visible label goes through
 * it.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.audio.SfxCue
import com.example.data.model.QuizOption
import com.example.ui.design.languageFont
import com.example.ui.theme.ArabicVerseStyle
import com.example.ui.theme.captionLineHeight
import com.example.ui.theme.captionSize
import com.example.ui.theme.HindiOptionStyle
import com.example.ui.theme.HindiQuestionStyle
import com.example.ui.theme.TealAccent
import com.example.ui.theme.UrduOptionStyle
import com.example.ui.theme.UrduQuestionStyle
import com.example.ui.theme.UrduTranslationStyle
import com.example.ui.theme.CorrectGreen
import com.example.ui.theme.WrongRed
import com.example.ui.viewmodel.AnswerReviewRecord
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Only the exact codes "ur" and "hi" select a translation. Any other value, including an unknown
 * or mis-cased code, falls back to the English string.
 */
private fun tr(language: String, english: String, urdu: String, hindi: String): String = when (language) {
    "ur" -> urdu
    "hi" -> hindi
    else -> english
}

/**
 * Full-screen answer review, newest answer first.
 *   - "<- Earlier" steps toward the first question played; "Later ->" steps
 *     back toward the most recent one.
 */
@Composable
fun AnswerReviewDialog(
    reviews: List<AnswerReviewRecord>,
    currentLanguage: String,
    onDismiss: () -> Unit
) {
    // Turning off the platform default width and window decor fitting lets the content fill the
    // whole screen and draw behind the system bars. ReviewContent pads for those bars itself. A
    // back press or outside dismiss request calls the same onDismiss as the close button.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The dialog passes currentLanguage through as language, so every label and style below
        // follows that one code.
        ReviewContent(
            reviews = reviews,
            language = currentLanguage,
            onClose = onDismiss
        )
    }
}

/**
 * Renders the review body against the reversed record list and keeps the counter, dots, pills and
 * pager in step through a single pagerState. The list may change between compositions, so every
 * lookup into it by page index goes through getOrNull.
 */
@Composable
fun ReviewContent(
    reviews: List<AnswerReviewRecord>,
    language: String,
    onClose: () -> Unit
) {
    // Newest answer first: pager page 0 is the last question played.
    val pages = reviews.asReversed()
    // rememberPagerState keeps the pageCount lambda it got first. Reading through this updated
    // state makes that lambda see the latest reversed list instead of the one from the first
    // composition.
    val currentPages by rememberUpdatedState(pages)
    // The pager starts on page 0, which is the newest answer.
    val pagerState = rememberPagerState(
        pageCount = { currentPages.size }
    )
    // The pill clicks launch their animated scrolls in this scope. It is tied to the composition,
    // so a scroll still running is cancelled when the dialog leaves.
    val scope = rememberCoroutineScope()
    // The tally derives the correct count as total minus wrong. For example, 10 records with 3
    // wrong show "7 correct · 3 wrong".
    val wrongCount = reviews.count { !it.isCorrect }
    // sounds may be null, and every cue below is called with ?. so playback is silently skipped
    // when no sound provider is present.
    val sounds = LocalQuizSounds.current

    // Swipe whoosh on every page change (skip the initial landing page).
    var skipFirstPageSound by remember { mutableStateOf(true) }
    // The effect reruns each time currentPage changes. Its first run happens on entering
    // composition, so it only clears the flag and plays no swipe cue for the landing page.
    LaunchedEffect(pagerState.currentPage) {
        if (skipFirstPageSound) skipFirstPageSound = false else sounds?.playCue(SfxCue.SWIPE)
    }

    LivingIslamicSkyBackground {
        // The status and navigation bar paddings keep the header and pills out of the system bars
        // that the dialog lets content draw under.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .tapClickSound(sounds)
                .testTag("answer_review"),
            horizontalAlignment = Alignment.Start
        ) {
            // ---- Header: close, title + tally, page counter ----
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The close button calls the same onClose as a dialog dismiss request. The clip
                // comes before the background so the translucent fill is circular.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f))
                        .testTag("review_close_button")
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null
                    )
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the title and tally all leftover width, which pushes the page
                // counter to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = tr(language, "Review your answers", "اپنے جوابات کا جائزہ", "अपने उत्तरों की समीक्षा"),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = if (language == "ur") 22.sp else 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = languageFont(language),
                        lineHeight = if (language == "ur") 40.sp else 24.sp
                    )
                    // The correct and wrong counts are computed from the unreversed reviews. Both
                    // lists hold the same records, so the totals match the pager.
                    Text(
                        text = tr(
                            language,
                            "${reviews.size - wrongCount} correct · $wrongCount wrong",
                            "${reviews.size - wrongCount} درست · $wrongCount غلط",
                            "${reviews.size - wrongCount} सही · $wrongCount गलत"
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = captionSize(language, 12.sp),
                        fontFamily = languageFont(language),
                        lineHeight = captionLineHeight(language, 12.sp)
                    )
                }
                // Page counter.
                Text(
                    text = "${pagerState.currentPage + 1} / ${pages.size}",
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.16f))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("review_counter"),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // ---- The question card: swipeable horizontally ----
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterHorizontally)
                    .widthIn(max = 720.dp)
                    .fillMaxWidth(),
                pageSpacing = 12.dp,
                key = { index -> currentPages.getOrNull(index)?.question?.qId ?: "page_$index" }
            ) { index ->
                val record = currentPages.getOrNull(index) ?: return@HorizontalPager
                // Prefer the record's own question number; fall back to play order.
                val number = record.questionNumber?.takeIf { it > 0 } ?: (reviews.size - index)
                // The page number comes from the record when it is positive. Otherwise it counts
                // from the first question played. With 10 records, page index 0 (newest) becomes
                // 10 and index 9 becomes 1.
                ReviewCard(
                    record = record,
                    questionNumber = number,
                    language = language
                )
            }

            // ---- Bottom controls: Earlier <-> Later + progress dots ----
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // "Earlier" moves to the EARLIER question = HIGHER pager page.
                NavPill(
                    enabled = pagerState.currentPage < pages.size - 1,
                    label = tr(language, "Earlier", "پچھلا", "पिछला"),
                    language = language,
                    leading = true,
                    tag = "review_earlier_button",
                    onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } }
                )

                // Progress dots: a fixed-size window centered on the current
                // page (±4) so the dot count never changes while paging.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dot window is 9 wide, with 4 dots on each side of the current page. The
                    // window start is clamped into [0, size - 9] so it never runs past either end.
                    val window = 9
                    // Below 9 pages lastStart is 0, so the window covers every page and fewer than
                    // 9 dots are drawn.
                    val lastStart = (pages.size - window).coerceAtLeast(0)
                    // Worked example with 20 pages: on page 2 the start clamps to 0 (dots 0–8), on
                    // page 10 it is 6 (dots 6–14), and on page 19 it clamps to lastStart 11 (dots
                    // 11–19).
                    val winStart = (pagerState.currentPage - window / 2)
                        .coerceAtLeast(0)
                        .coerceAtMost(lastStart)
                    // winEnd is capped at the page count, so the loop never indexes past the last
                    // page when fewer than 9 exist.
                    val winEnd = (winStart + window).coerceAtMost(pages.size)
                    for (idx in winStart until winEnd) {
                        // The selected dot is larger and uses the primary color whether its answer
                        // was right or wrong. Only the other dots show correctness.
                        val selected = idx == pagerState.currentPage
                        val size = if (selected) 10.dp else 7.dp
                        val tint = when {
                            selected -> MaterialTheme.colorScheme.primary
                            // Green needs isCorrect to be exactly true. A missing record falls
                            // through to the red tint.
                            pages.getOrNull(idx)?.isCorrect == true -> CorrectGreen.copy(alpha = 0.45f)
                            else -> WrongRed.copy(alpha = 0.55f)
                        }
                        Box(
                            modifier = Modifier
                                .size(size)
                                .clip(CircleShape)
                                .background(tint)
                        )
                    }
                }

                // "Later" moves to the LATER question = LOWER pager page.
                NavPill(
                    enabled = pagerState.currentPage > 0,
                    label = tr(language, "Later", "اگلا", "अगला"),
                    language = language,
                    leading = false,
                    tag = "review_later_button",
                    onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } }
                )
            }
        }
    }
}

/**
 * Draws one answered question as a card. The accent color from isCorrect tints the border and
 * badge. The question text, options, explanation and first source are stacked in a column that
 * scrolls vertically inside the fixed-height pager page.
 */
@Composable
private fun ReviewCard(
    record: AnswerReviewRecord,
    questionNumber: Int,
    language: String
) {
    val question = record.question
    // The card accent reflects whether the player's answer was right, not the color of any single
    // option below.
    val accent = if (record.isCorrect) CorrectGreen else WrongRed
    Card(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.97f)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
        border = BorderStroke(1.5.dp, accent.copy(alpha = 0.45f))
    ) {
        // The padding comes after verticalScroll, so it applies to the scrolled content and moves
        // with it rather than framing a fixed viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Question number + Correct/Wrong badge
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Urdu gets a larger font size here, as elsewhere in this file, with the family
                // from languageFont.
                Text(
                    text = tr(language, "Question $questionNumber", "سوال نمبر $questionNumber", "प्रश्न $questionNumber"),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = if (language == "ur") 20.sp else 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = languageFont(language)
                )
                // The clip precedes the background, so the tinted badge fill takes the rounded
                // shape.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(accent.copy(alpha = 0.14f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = if (record.isCorrect) Icons.Default.Check else Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = accent
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = tr(language, if (record.isCorrect) "Correct" else "Wrong", if (record.isCorrect) "درست" else "غلط", if (record.isCorrect) "सही" else "गलत"),
                        color = accent,
                        fontSize = if (language == "ur") 16.sp else 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = languageFont(language)
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // The question text, large.
            Text(
                text = question.localizedQuestion(language),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = if (language == "en") FontWeight.SemiBold else null,
                style = when (language) {
                    "ur" -> UrduQuestionStyle
                    "hi" -> HindiQuestionStyle
                    else -> MaterialTheme.typography.titleMedium
                }
            )

            Spacer(modifier = Modifier.height(14.dp))

            // Options: correct = green, player's wrong pick = red, other = neutral.
            question.options.forEach { option ->
                val isCorrectOption = option.id == question.correctOptionId
                // Each option is checked on its own against the correct id and the player's id.
                // When selectedOptionId matches no option, only the correct option is highlighted.
                // When the player picked correctly, one option carries both flags.
                val isPlayersPick = option.id == record.selectedOptionId
                ReviewOption(
                    option = option,
                    isCorrectOption = isCorrectOption,
                    isPlayersPick = isPlayersPick,
                    language = language
                )
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Explanation panel, shown only when there is text.
            val explanation = question.localizedExplanation(language)
            // isNotBlank hides the panel for whitespace-only explanations as well as empty ones.
            if (explanation.isNotBlank()) {
                Spacer(modifier = Modifier.height(6.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
                        .padding(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = tr(language, "Why", "وضاحت", "व्याख्या"),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = if (language == "ur") 17.sp else 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = languageFont(language)
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = explanation,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = when (language) {
                            "ur" -> UrduOptionStyle
                            "hi" -> HindiOptionStyle
                            else -> MaterialTheme.typography.bodyMedium
                        }
                    )
                }
            }

            // Source evidence.
            question.sources?.firstOrNull()?.let { source ->
                Spacer(modifier = Modifier.height(10.dp))
                // Only the first source is shown. A null or empty sources list draws no panel at
                // all.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
                        .padding(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // A null reference still draws this line as empty text, so the panel keeps its
                    // layout.
                    Text(
                        text = source.reference.orEmpty(),
                        color = TealAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Arabic text is shown only when it is non-blank. It fills the width and is
                    // right-aligned so the verse reads from the right edge whatever the UI
                    // language.
                    source.arabic?.takeIf { it.isNotBlank() }?.let { arabic ->
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = arabic,
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = ArabicVerseStyle,
                            textAlign = TextAlign.Right
                        )
                    }
                    // The translation row is skipped only when localizedTranslation returns null.
                    // A blank string would still render.
                    source.localizedTranslation(language)?.let { translation ->
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = translation,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = when (language) {
                                "ur" -> UrduTranslationStyle
                                "hi" -> HindiOptionStyle
                                else -> MaterialTheme.typography.bodyMedium
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one option row. A letter badge, the localized text and an optional caption take their
 * emphasis from whether the option is the correct one, the player's pick, both, or neither.
 */
@Composable
private fun ReviewOption(
    option: QuizOption,
    isCorrectOption: Boolean,
    isPlayersPick: Boolean,
    language: String
) {
    // The correct check comes first, so a correct pick reads green. Red appears only when the pick
    // is some other option.
    val accent = when {
        isCorrectOption -> CorrectGreen
        // The player's wrong pick reads red.
        isPlayersPick -> WrongRed
        else -> MaterialTheme.colorScheme.outline
    }
    // Neutral options get a transparent fill, a faint 0.3-alpha border and a muted letter badge.
    // Marked options get a 0.12-alpha tint and a 0.9-alpha border in their accent.
    val isNeutral = !isCorrectOption && !isPlayersPick
    // The caption has four cases: a correct pick gets "Your answer ✓", an unpicked correct option
    // gets "Correct answer", a wrong pick gets "Your answer", and neutral options get no caption.
    val tag = when {
        isCorrectOption && isPlayersPick -> tr(language, "Your answer ✓", "آپ کا جواب ✓", "आपका उत्तर ✓")
        isCorrectOption -> tr(language, "Correct answer", "درست جواب", "सही उत्तर")
        isPlayersPick -> tr(language, "Your answer", "آپ کا جواب", "आपका उत्तर")
        else -> null
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (isNeutral) Color.Transparent else accent.copy(alpha = 0.12f))
            .border(1.5.dp, accent.copy(alpha = if (isNeutral) 0.3f else 0.9f), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(if (isNeutral) MaterialTheme.colorScheme.surfaceVariant else accent),
            contentAlignment = Alignment.Center
        ) {
            // Locale.ROOT makes the uppercase letter independent of the device locale, so an id
            // like "i" always becomes "I".
            Text(
                text = option.id.uppercase(Locale.ROOT),
                color = if (isNeutral) MaterialTheme.colorScheme.onSurfaceVariant else Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) lets long option text wrap in the space left after the badge instead of
        // pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = option.localizedText(language),
                color = MaterialTheme.colorScheme.onSurface,
                style = when (language) {
                    "ur" -> UrduOptionStyle
                    "hi" -> HindiOptionStyle
                    else -> MaterialTheme.typography.bodyLarge
                }
            )
            tag?.let {
                Text(
                    text = it,
                    color = accent,
                    fontSize = captionSize(language, 11.sp),
                    fontWeight = FontWeight.Bold,
                    fontFamily = languageFont(language),
                    lineHeight = captionLineHeight(language, 11.sp)
                )
            }
        }
    }
}

/**
 * Draws a rounded navigation pill with an arrow before or after the label. When disabled it drops
 * its click handler entirely, so taps do nothing, and it switches to muted colors.
 */
@Composable
private fun NavPill(
    enabled: Boolean,
    label: String,
    language: String,
    leading: Boolean,
    tag: String,
    onClick: () -> Unit
) {
    // Enabled pills draw their label and arrow in onPrimary over a primary fill. Disabled ones use
    // faded onSurface over surfaceVariant.
    val tint = if (enabled) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
    // The modifier order is clip, background, clickable, then padding. The ripple stays inside the
    // rounded shape, and the padded area is part of the tap target.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .background(
                if (enabled) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)
            )
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 11.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // leading selects the back arrow before the label (Earlier). Otherwise the forward arrow
        // follows it (Later). The auto-mirrored icons flip when the layout direction is
        // right-to-left.
        if (leading) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint
            )
            Spacer(modifier = Modifier.width(6.dp))
        }
        Text(
            text = label,
            color = tint,
            fontSize = if (language == "ur") 17.sp else 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = languageFont(language)
        )
        if (!leading) {
            Spacer(modifier = Modifier.width(6.dp))
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint
            )
        }
    }
}
