/*
 * Immutable voice description; data-class equality compares id, language tag, features and network
 * flag.
 */
package com.zenvabex.accessibility.tts

data class TtsVoiceMetadata(
    val id: String,
    val languageTag: String,
    val features: Set<String>,
    val requiresNetwork: Boolean,
)
