package com.zenvabex.accessibility.tts

import com.zenvabex.accessibility.tts.TtsVoicePreferenceResult.SystemKoreanFallback

internal interface TtsEngine : AutoCloseable {
    val maxInputLength: Int

    fun initialize(listener: TtsEngineListener)

    fun speak(text: String, utteranceId: String): Boolean

    fun stop()

    fun setSpeechRate(rate: Float): Boolean

    /**
     * By default, pitch is unsupported and the system Korean voice is kept.
     */
    fun setPitch(pitch: Float): Boolean = false

    fun preferKoreanVoice(): TtsVoicePreferenceResult = SystemKoreanFallback

    fun shutdown()

    /**
     * close shuts the engine down.
     */
    override fun close() = shutdown()
}
