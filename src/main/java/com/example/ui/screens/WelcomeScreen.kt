/*
 * Runs the whole first-launch flow as one composable whose only local state is the current
 * OnboardingStage: a splash that advances itself, language buttons, a permissions step, a pager of
 * feature slides, then a sign-in or guest choice. The language is not stored here; each language
 * button hands its code to the caller, and texts and fonts change only once the caller passes the
 * new code back in as language. Stages move forward through button handlers, while the back button
 * steps by enum position, so OnboardingStage's declaration order has to follow this flow.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.components.GoogleSignInButton
import com.example.ui.design.languageFont
import com.example.ui.theme.GoldStreak
import com.example.ui.theme.PlusJakartaSansFamily
import com.example.ui.theme.PrimaryGreen
import com.example.ui.theme.TealAccent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Content of the outlined back button
val backButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(18.dp))
    }

// Content of the credits card
val madeWithLoveCardContent: @Composable ColumnScope.() -> Unit =
    {
        Text(
            "Made with ❤️ by Jordan",
            Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = PlusJakartaSansFamily,
        )
    }

/**
 * Each slide gives a main drawable, a second argument left null, a row of small orbit drawables,
 * the tint for its title, then the English, Urdu and Hindi title and description. Each orbit shows
 * another slide's main drawable (quiz shows streak, scholar shows quiz, streak shows scholar). The
 * pager's page count is this list's size, three.
 */
private val slides = listOf(
    FeatureSlide(R.drawable.feature_quiz, null, listOf(R.drawable.feature_streak), PrimaryGreen,
        "Learn through quizzes", "کوئز سے سیکھیں", "क्विज़ से सीखें",
        "Short lessons on the Quran, the pillars and the Prophets.", "قرآن، ارکان اور انبیاء پر مختصر اسباق۔", "क़ुरआन, स्तंभों और नबियों पर छोटे पाठ।"),
    FeatureSlide(R.drawable.feature_scholar, null, listOf(R.drawable.feature_quiz), TealAccent,
        "Ask the AI scholar", "اے آئی عالم سے پوچھیں", "एआई विद्वान से पूछें",
        "Talk about any question by voice.", "کسی بھی سوال پر آواز سے بات کریں۔", "किसी भी प्रश्न पर आवाज़ से बात करें।"),
    FeatureSlide(R.drawable.feature_streak, null, listOf(R.drawable.feature_scholar), GoldStreak,
        "Keep your streak", "اپنا تسلسل قائم رکھیں", "अपनी लय बनाए रखें",
        "A lesson a day keeps the streak alive.", "روز ایک سبق سے تسلسل قائم رہتا ہے۔", "रोज़ एक पाठ से लय बनी रहती है।"),
)

/**
 * First launch: splash, language, microphone permission, feature slides, then sign-in or guest.
 * [onNameCommit] receives the chosen language's code; [onStart] runs once the permission stage is
 * done. [atSignIn] opens on the sign-in stage.
 */
@Composable
fun WelcomeScreen(
    language: String,
    onStart: () -> Unit,
    onNameCommit: (String) -> Unit,
    onSignIn: () -> Unit,
    onSkip: () -> Unit,
    atSignIn: Boolean,
) {
    // Plain remember has no key, so atSignIn is read only on the first composition; a later change
    // to it does not move the stage, and the stage is not kept across activity recreation.
    var stage by remember { mutableStateOf(if (atSignIn) OnboardingStage.AUTH else OnboardingStage.SPLASH) }
    val font = languageFont(language)
    val scope = rememberCoroutineScope()
    // Keyed on stage, the effect restarts on every stage change but waits only on SPLASH; leaving
    // SPLASH before the 1200 ms are up cancels the wait, and a start at AUTH never waits at all.
    LaunchedEffect(stage) { if (stage == OnboardingStage.SPLASH) { delay(1200); stage = OnboardingStage.LANGUAGE } }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        if (stage != OnboardingStage.SPLASH && stage != OnboardingStage.AUTH) {
            // Steps to the stage declared just before the current one; the button is hidden on
            // SPLASH and AUTH, so it only ever steps back from the stages between them.
            OutlinedButton(onClick = { stage = OnboardingStage.entries[stage.ordinal - 1] }, content = backButtonContent)
        }
        when (stage) {
            OnboardingStage.SPLASH -> {
                Text(tr(language, "Islamic Quiz", "اسلامی کوئز", "इस्लामी क्विज़"), fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = font)
                Card(content = madeWithLoveCardContent)
            }
            OnboardingStage.LANGUAGE -> {
                Text(tr(language, "Choose your language", "اپنی زبان منتخب کریں", "अपनी भाषा चुनें"), fontSize = 22.sp, fontFamily = font)
                // Each name uses the font for its own code, not the current language, so every
                // script renders properly before any switch. The current language's button is
                // disabled and ticked, and a click leaves the stage on LANGUAGE.
                listOf("en" to "English", "ur" to "اردو", "hi" to "हिन्दी").forEach { (code, name) ->
                    val chosen = code == language
                    Button(onClick = { onNameCommit(code) }, modifier = Modifier.fillMaxWidth(), enabled = !chosen) { Text(if (chosen) "✓ $name" else name, fontFamily = languageFont(code)) }
                }
                Button(onClick = { stage = OnboardingStage.PERMISSIONS }, modifier = Modifier.fillMaxWidth()) { Text(tr(language, "Next", "آگے", "आगे"), fontFamily = font) }
            }
            // weight(1f) lets the permission content take the column's spare height; when it
            // finishes, onStart runs before the stage moves on to FEATURES.
            OnboardingStage.PERMISSIONS -> Column(Modifier.weight(1f)) {
                PermissionsContent(currentLanguage = language, onFinished = { onStart(); stage = OnboardingStage.FEATURES })
            }
            OnboardingStage.FEATURES -> {
                // Remembered inside the FEATURES branch, so the page position is created afresh
                // each time this stage is entered.
                val pager = rememberPagerState(pageCount = { slides.size })
                HorizontalPager(pager, Modifier.weight(1f)) { page ->
                    val slide = slides[page]
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
                        Image(painterResource(slide.main), contentDescription = null)
                        Row { slide.orbit.forEach { Image(painterResource(it), contentDescription = null, modifier = Modifier.size(32.dp)) } }
                        Text(tr(language, slide.titleEn, slide.titleUr, slide.titleHi), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = slide.iconTint, fontFamily = font)
                        Text(tr(language, slide.descEn, slide.descUr, slide.descHi), fontFamily = font)
                    }
                }
                // Advances one page until the last index, then leaves for AUTH: with three slides,
                // two presses move from page 0 to page 2 and the third press opens the sign-in
                // stage.
                Button(onClick = {
                    if (pager.currentPage < slides.lastIndex) scope.launch { animateToPage(pager, pager.currentPage + 1) } else stage = OnboardingStage.AUTH
                }, modifier = Modifier.fillMaxWidth()) { Text(tr(language, "Next", "آگے", "आगे"), fontFamily = font) }
            }
            OnboardingStage.AUTH -> {
                Text(tr(language, "Save your progress", "اپنی پیش رفت محفوظ کریں", "अपनी प्रगति सहेजें"), fontSize = 22.sp, fontFamily = font)
                // The welcome_sign_in tag is what MainActivityTest waits for and clicks, both when
                // the app opens at sign-in and after signing out.
                GoogleSignInButton(language = language, onClick = onSignIn, modifier = Modifier.testTag("welcome_sign_in"))
                TextButton(onClick = onSkip) { Text(tr(language, "Continue as guest", "بطور مہمان جاری رکھیں", "अतिथि के रूप में जारी रखें"), fontFamily = font) }
            }
        }
    }
}
