/*
 * Backs exit speech with the TTS coordinator, speaking guidance at Exit priority and exposing the
 * coordinator's state.
 */
package com.zenvabex.accessibility.exit

import com.zenvabex.accessibility.tts.SpeechPriority
import com.zenvabex.accessibility.tts.TtsCoordinator
import com.zenvabex.accessibility.tts.TtsUiState
import kotlinx.coroutines.flow.StateFlow

class TtsExitSpeech(
    private val coordinator: TtsCoordinator,
) : ExitSpeech {
    override val state: StateFlow<TtsUiState>
        get() = coordinator.state

    override fun speakGuidance(text: String): Boolean = coordinator.speakPriority(
        text = text,
        priority = SpeechPriority.Exit,
    )

    /**
     * Closes the coordinator itself, not just this wrapper.
     */
    override fun close() {
        coordinator.close()
    }
}
