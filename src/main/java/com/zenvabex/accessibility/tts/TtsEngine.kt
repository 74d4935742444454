/*
 * Defines the speech engine contract. Pitch and voice preference are optional by default, and
 * close delegates to shutdown so an engine works in use blocks. selectReliableKoreanFemaleVoice
 * picks among ko-KR voices, matched case-insensitively, that carry a trimmed, lowercased
 * female-gender feature.
 */
package com.zenvabex.accessibility.tts

import com.zenvabex.accessibility.tts.TtsVoicePreferenceResult.SystemKoreanFallback
import java.util.Locale

internal interface TtsEngine : AutoCloseable {
    val maxInputLength: Int

    fun initialize(listener: TtsEngineListener)

    fun speak(text: String, utteranceId: String): Boolean

    fun stop()

    fun setSpeechRate(rate: Float): Boolean

    fun setPitch(pitch: Float): Boolean = false

    fun preferKoreanVoice(): TtsVoicePreferenceResult = SystemKoreanFallback

    fun shutdown()

    override fun close() = shutdown()
}

private const val KOREAN_LANGUAGE_TAG = "ko-KR"

private val RELIABLE_FEMALE_FEATURES = setOf("gender=female", "gender:female")

fun selectReliableKoreanFemaleVoice(voices: Iterable<TtsVoiceMetadata>): TtsVoiceMetadata? =
    voices
        .filter { voice ->
            voice.languageTag.equals(KOREAN_LANGUAGE_TAG, ignoreCase = true) &&
                voice.features.any { feature ->
                    RELIABLE_FEMALE_FEATURES.contains(feature.trim().lowercase(Locale.ROOT))
                }
        }
        .sortedWith(compareBy<TtsVoiceMetadata> { it.requiresNetwork }.thenBy { it.id })
        .firstOrNull()
