/*
 * Holds the single default UserSettings value, which GuardianSettingsUiState uses as its starting
 * settings.
 */
package com.zenvabex.accessibility.settings

import com.zenvabex.accessibility.tts.SpeechRate

object SettingsDefaults {
    /**
     * Picks X3 magnification, the middle option for button size and OCR text, a right-side button,
     * every Boolean switched on, and the Slow reader rate.
     */
    val userSettings = UserSettings(
        magnificationScale = MagnificationScale.X3,
        floatingButtonSize = FloatingButtonSize.LARGE,
        floatingButtonSide = FloatingButtonSide.RIGHT,
        ocrTextSize = OcrTextSize.VERY_LARGE,
        speechRate = SpeechRate.Normal,
        showCamera = true,
        showMessages = true,
        showKakao = true,
        showPhone = true,
        showContacts = true,
        showReader = true,
        actionGuidanceEnabled = true,
        readerAutoStart = true,
        readerSpeechRate = ReaderSpeechRate.Slow,
        readerHistoryEnabled = true,
    )
}
