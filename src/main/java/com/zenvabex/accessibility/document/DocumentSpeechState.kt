package com.zenvabex.accessibility.document

/**
 * 文件朗讀狀態由成功完成的 TTS callback 推進，而不是由點到播報後立即移動。
 */
data class DocumentSpeechState(
    val currentSentence: Int = 0,
    val playing: Boolean = false,
    val paused: Boolean = false,
    val completed: Boolean = false,
    val error: DocumentReadError? = null,
)
