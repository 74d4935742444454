/*
 * Two-valued outcome of a voice preference; a `when` over it needs no `else`.
 */
package com.zenvabex.accessibility.tts

enum class TtsVoicePreferenceResult {
    PreferredVoiceSelected,
    SystemKoreanFallback,
}
