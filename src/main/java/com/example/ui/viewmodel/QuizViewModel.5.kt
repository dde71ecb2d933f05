package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ai.LiveWarmup
import com.example.ai.VoiceKeys
import com.example.audio.SfxCue
import com.example.audio.VoicePreviewPlayer
import com.example.data.storage.ThemeMode
import com.example.data.storage.UserPreferences
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class QuizViewModel(application: Application) : AndroidViewModel(application) {

    private val preferences = UserPreferences(application)
    /** Plays voice previews for the Scholar-voice picker. */
    private val voicePreview = VoicePreviewPlayer(application)

    /** Current app language. */
    val currentLanguage: StateFlow<String> = preferences.settingsFlow
        .map { it.language }
        .stateIn(viewModelScope, SharingStarted.Eagerly, UserPreferences.DEFAULT_LANGUAGE)

    /** Master sound toggle: switches sound effects + music together. */
    fun toggleMasterSound() {
        viewModelScope.launch {
            // Both switch on only when sound and music are both off; if either is on, both go off
            // (sound on and music off gives both off).
            val turnOn = !soundEnabled.value && !musicEnabled.value
            preferences.setSoundEnabled(turnOn)
            preferences.setMusicEnabled(turnOn)
        }
    }

    /** Vibration toggle; plays the toggle cue for the new state. */
    fun toggleHaptics() {
        viewModelScope.launch {
            val turnOn = !hapticsEnabled.value
            // The cue is played for the new state before the new value is saved.
            toggleCue(turnOn)
            preferences.setHapticsEnabled(turnOn)
        }
    }

    /** Music toggle; plays the toggle cue for the new state. */
    fun toggleMusic() {
        viewModelScope.launch {
            val turnOn = !musicEnabled.value
            toggleCue(turnOn)
            preferences.setMusicEnabled(turnOn)
        }
    }

    fun setTextScale(scale: Float) {
        viewModelScope.launch {
            preferences.setTextScale(scale)
        }
    }

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch {
            // Every theme choice plays the same TOGGLE_ON cue, whatever the mode.
            soundManager.playCue(SfxCue.TOGGLE_ON)
            preferences.setThemeMode(mode)
        }
    }

    /** Selected Scholar voice. */
    val scholarVoice: StateFlow<String> = preferences.scholarVoiceFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /** True when a personal key is saved. */
    val hasUserGeminiKey: StateFlow<Boolean> = preferences.userGeminiKeyFlow
        .map { it.isNotBlank() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Free voice calls used. */
    val voiceFreeUsed: StateFlow<Int> = preferences.voiceFreeUsedFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val gender: StateFlow<String> = preferences.genderFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, UserPreferences.DEFAULT_GENDER)

    /** Saves the gender preference. */
    fun setGender(value: String) {
        viewModelScope.launch {
            preferences.setGender(value)
        }
    }

    /**
     * Save the user's own Gemini key — signed-in Google accounts only (no-op otherwise) — then
     * drop the warmed-up live session and start a settings sync.
     */
    suspend fun saveUserGeminiKey(key: String) {
        // When not signed in, nothing is saved, dropped or synced.
        if (!VoiceKeys.googleSignedIn) return
        preferences.setUserGeminiKey(key)
        // The warmed-up live session is dropped so it is not reused after the key changes.
        LiveWarmup.drop()
        syncNow()
    }

    /**
     * Unlike saving, removal has no sign-in check; the empty string makes hasUserGeminiKey read
     * false.
     */
    suspend fun removeUserGeminiKey() {
        preferences.setUserGeminiKey("")
        LiveWarmup.drop()
        syncNow()
    }

    fun setScholarVoice(voice: String) {
        viewModelScope.launch {
            preferences.setScholarVoice(voice)
            // A voice change also drops the warmed-up live session.
            LiveWarmup.drop()
        }
    }

    /** Plays a preview of a Scholar voice in the current language. */
    fun previewVoice(voice: String) {
        // Until the settings flow emits, this uses DEFAULT_LANGUAGE.
        voicePreview.play(voice, currentLanguage.value)
    }

    /**
     * Fetches the shared voice key from the sync repository and caches it, unless the build
     * already has a built-in key.
     */
    private fun loadSharedVoiceKey() {
        // A built-in key wins; only fetch the remote one otherwise
        if (VoiceKeys.builtIn() != null) return
        viewModelScope.launch {
            val remoteKey = syncRepository.fetchSharedVoiceKey()
            // A null result leaves any cached shared key unchanged.
            if (remoteKey != null) VoiceKeys.setSharedKey(remoteKey)
        }
    }

}
