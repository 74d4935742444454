/*
 * Holds one immutable snapshot of the user's accessibility preferences, covering magnification,
 * the floating button's size and side, OCR text size, speech rates, which features are shown, and
 * how the reader behaves.
 */
package com.zenvabex.accessibility.settings

import com.zenvabex.accessibility.readaloud.MessageSpeechRate
import com.zenvabex.accessibility.tts.SpeechRate

/**
 * As a data class it compares by value and offers copy(), so one preference changes by copying.
 * Only the last five fields have defaults, so callers that omit them get guidance and history on,
 * reader auto-start on, normal message rate and slow reader rate.
 */
data class UserSettings(
    val magnificationScale: MagnificationScale,
    val floatingButtonSize: FloatingButtonSize,
    val floatingButtonSide: FloatingButtonSide,
    val ocrTextSize: OcrTextSize,
    val speechRate: SpeechRate,
    val showKakao: Boolean,
    val showPhone: Boolean,
    val showMessages: Boolean,
    val showContacts: Boolean,
    val showCamera: Boolean,
    val showReader: Boolean,
    val actionGuidanceEnabled: Boolean = true,
    val messageSpeechRate: MessageSpeechRate = MessageSpeechRate.Normal,
    val readerAutoStart: Boolean = true,
    val readerSpeechRate: ReaderSpeechRate = ReaderSpeechRate.Slow,
    val readerHistoryEnabled: Boolean = true,
)
