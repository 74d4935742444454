package com.zenvabex.accessibility.document

import com.zenvabex.accessibility.tts.SpeechCompletion
import com.zenvabex.accessibility.tts.SpeechPriority

/**
 * Only the prioritised TTS calls that reading a document needs.
 */
internal interface DocumentSpeechPort {
    /**
     * Returning false means not accepted; the controller then handles it as Failed.
     */
    fun speakPriority(
        text: String,
        priority: SpeechPriority,
        onCompletion: (SpeechCompletion) -> Unit,
    ): Boolean

    fun stopPriority(priority: SpeechPriority)
}
