package com.zenvabex.accessibility.document

/**
 * Reading advances when a TTS callback reports a finished sentence, not as soon as one is sent.
 */
data class DocumentSpeechState(
    val currentSentence: Int = 0,
    val playing: Boolean = false,
    val paused: Boolean = false,
    val completed: Boolean = false,
    val error: DocumentReadError? = null,
)
