/*
 * Exit guidance speech that exposes the TTS UI state and can be closed.
 */
package com.zenvabex.accessibility.exit

import com.zenvabex.accessibility.tts.TtsUiState
import kotlinx.coroutines.flow.StateFlow

interface ExitSpeech : AutoCloseable {
    val state: StateFlow<TtsUiState>

    fun speakGuidance(text: String): Boolean
}
