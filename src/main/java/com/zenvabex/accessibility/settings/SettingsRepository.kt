/*
 * Defines the settings store contract: one Flow streams UserSettings, and each setter changes a
 * single field.
 */
package com.zenvabex.accessibility.settings

import com.zenvabex.accessibility.readaloud.MessageSpeechRate
import com.zenvabex.accessibility.tts.SpeechRate
import kotlinx.coroutines.flow.Flow

interface SettingsRepository {
    /**
     * The setters return nothing, so callers see new values only through this Flow.
     */
    val settings: Flow<UserSettings>

    suspend fun setMagnificationScale(value: MagnificationScale)
    suspend fun setFloatingButtonSize(value: FloatingButtonSize)
    suspend fun setFloatingButtonSide(value: FloatingButtonSide)
    suspend fun setOcrTextSize(value: OcrTextSize)
    suspend fun setSpeechRate(value: SpeechRate)
    /**
     * Has a default body that does nothing, so implementations may leave it out.
     */
    suspend fun setMessageSpeechRate(value: MessageSpeechRate) = Unit
    suspend fun setShowCamera(value: Boolean)
    suspend fun setShowMessages(value: Boolean)
    suspend fun setShowKakao(value: Boolean)
    suspend fun setShowPhone(value: Boolean)
    suspend fun setShowContacts(value: Boolean)
    suspend fun setShowReader(value: Boolean)
    suspend fun setActionGuidanceEnabled(value: Boolean)
    suspend fun setReaderAutoStart(value: Boolean)
    suspend fun setReaderHistoryEnabled(value: Boolean)
    suspend fun setReaderSpeechRate(value: ReaderSpeechRate)
    suspend fun reset()
}
