/*
 * Adapts the document speech port to the TTS coordinator, forwarding priority speech and stop
 * requests unchanged.
 */
package com.zenvabex.accessibility.document

import com.zenvabex.accessibility.tts.SpeechCompletion
import com.zenvabex.accessibility.tts.SpeechPriority
import com.zenvabex.accessibility.tts.TtsCoordinator

internal class TtsDocumentSpeechPort(
    private val coordinator: TtsCoordinator,
) : DocumentSpeechPort {
    /**
     * Returns the coordinator's Boolean result as is and passes the completion callback through
     * without wrapping.
     */
    override fun speakPriority(
        text: String,
        priority: SpeechPriority,
        onCompletion: (SpeechCompletion) -> Unit,
    ): Boolean = coordinator.speakPriority(
        text = text,
        priority = priority,
        onCompletion = onCompletion,
    )

    override fun stopPriority(priority: SpeechPriority) {
        coordinator.stopPriority(priority)
    }
}
