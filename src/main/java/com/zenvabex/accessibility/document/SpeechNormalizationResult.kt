/*
 * Pairs the text to display with the text meant for speech.
 */
package com.zenvabex.accessibility.document

data class SpeechNormalizationResult(
    val displayText: String,
    val speechText: String,
)
