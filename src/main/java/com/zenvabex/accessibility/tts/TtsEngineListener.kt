/*
 * Callbacks for the outcome of engine initialization and for each utterance's start, completion or
 * error.
 */
package com.zenvabex.accessibility.tts

internal interface TtsEngineListener {
    fun onReady()

    fun onInitializationFailed()

    fun onKoreanUnavailable()

    fun onStart(utteranceId: String)

    fun onDone(utteranceId: String)

    fun onError(utteranceId: String)
}
