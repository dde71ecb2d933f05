package com.example

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.storage.ThemeMode
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.QuizViewModel

/**
 * Event handlers here only forward UI events to QuizViewModel; the username, crash-report and
 * label helpers are the only ones that add logic.
 */
class MainActivity : ComponentActivity() {

    private fun onGenderSelected(viewModel: QuizViewModel, it: String) {
        viewModel.setGender(it)
    }

    private fun onSignInClicked(viewModel: QuizViewModel) {
        // Passes this activity itself rather than the view model's own scope.
        viewModel.signInWithGoogle(this)
    }

    private fun onEditUsernameClicked(viewModel: QuizViewModel) {
        viewModel.openUsernameDialog()
    }

    private fun onSignOutClicked(viewModel: QuizViewModel) {
        viewModel.requestSignOut()
    }

    private fun onLanguageSelected(viewModel: QuizViewModel, it: String) {
        viewModel.setLanguage(it)
    }

    private fun onThemeModeSelected(viewModel: QuizViewModel, it: ThemeMode) {
        viewModel.setThemeMode(it)
    }

    private fun onSoundToggled(viewModel: QuizViewModel) {
        viewModel.toggleSound()
    }

    private fun onHapticsToggled(viewModel: QuizViewModel) {
        viewModel.toggleHaptics()
    }

    private fun onMusicToggled(viewModel: QuizViewModel) {
        viewModel.toggleMusic()
    }

    private fun onAutoplayToggled(viewModel: QuizViewModel) {
        viewModel.toggleAutoplayRecitation()
    }

    private fun onTextScaleChanged(viewModel: QuizViewModel, it: Float) {
        viewModel.setTextScale(it)
    }

    private fun onHubNavigate(viewModel: QuizViewModel) {
        viewModel.navigateTo(AppScreen.MainHub)
    }

    private fun onScholarVoiceSelected(viewModel: QuizViewModel, it: String) {
        viewModel.setScholarVoice(it)
    }

    private fun onVoicePreview(viewModel: QuizViewModel, it: String) {
        viewModel.previewVoice(it)
    }

    private fun onOptionSelected(viewModel: QuizViewModel, it: String) {
        viewModel.selectOption(it)
    }

    private fun onNextQuestion(viewModel: QuizViewModel) {
        viewModel.nextQuestion()
    }

    private fun onOpenAiScholarSheet(viewModel: QuizViewModel) {
        viewModel.openAiScholarSheet()
    }

    private fun onCloseAiScholarSheet(viewModel: QuizViewModel) {
        viewModel.closeAiScholarSheet()
    }

    private fun onRetryLesson(viewModel: QuizViewModel) {
        viewModel.retryLesson()
    }

    private fun onOpenReviewDialog(viewModel: QuizViewModel) {
        viewModel.openReviewDialog()
    }

    private fun onSaveAndExit(viewModel: QuizViewModel) {
        viewModel.saveAndExitQuiz()
    }

    private fun onConfirmSignOut(viewModel: QuizViewModel) {
        viewModel.confirmSignOut()
    }

    private fun onCancelSignOut(viewModel: QuizViewModel) {
        viewModel.cancelSignOut()
    }

    /**
     * Clears both the report kept by CrashReporter and the state holding it, so the shown report
     * is dismissed as well.
     */
    private fun onClearCrashReport(crashReport: androidx.compose.runtime.MutableState<String?>) {
        CrashReporter.clear(this)
        crashReport.value = null
    }

    private fun com.example.ui.viewmodel.QuizViewModel.onCloseReviewDialog() {
        closeReviewDialog()
    }

    private fun com.example.ui.viewmodel.QuizViewModel.onCloseUsernameDialog() {
        closeUsernameDialog()
    }

    private fun com.example.ui.viewmodel.QuizViewModel.onUpdateUsername(newName: String, onResult: (Boolean, String?) -> Unit) {
        // The dialog closes only on success, and before onResult runs. On failure it stays open so
        // the caller can show err next to the entered name.
        updateUsername(newName) { success, err ->
            if (success) closeUsernameDialog()
            onResult(success, err)
        }
    }

    /**
     * live is a fraction, not a percent: 1.25 shows "Text 125%". toInt() truncates toward zero, so
     * 0.999 shows 99%, not 100%.
     */
    @androidx.compose.runtime.Composable
    private fun PercentLabel(live: Float) {
        androidx.compose.material3.Text(
            text = "Text ${(live * 100).toInt()}%",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            color = androidx.compose.ui.graphics.Color.White,
            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold
        )
    }
}
