/*
 * Three named speech-rate presets, each carrying its float rate value.
 */
package com.zenvabex.accessibility.tts

enum class SpeechRate(val value: Float) {
    Slow(0.75f),
    Normal(0.90f),
    Fast(1.10f),
}
