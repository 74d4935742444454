/*
 * A closed set of speech outcomes: finished, stopped or failed.
 */
package com.zenvabex.accessibility.tts

sealed interface SpeechCompletion {
    data object Finished : SpeechCompletion
    data object Stopped : SpeechCompletion
    data object Failed : SpeechCompletion
}
