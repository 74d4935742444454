@file:JvmName("TtsEngineKt")

package com.zenvabex.accessibility.tts

import java.util.Locale

private const val KOREAN_LANGUAGE_TAG = "ko-KR"

private val RELIABLE_FEMALE_FEATURES = setOf("gender=female", "gender:female")

/**
 * Picks a ko-KR voice with a female feature tag. Offline voices come first, then lowest id, so the
 * choice is stable.
 */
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
