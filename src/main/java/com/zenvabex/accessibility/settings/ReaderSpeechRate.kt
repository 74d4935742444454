/*
 * Maps each reader speech rate choice to a float rate, from 0.55 to 0.90.
 */
package com.zenvabex.accessibility.settings

enum class ReaderSpeechRate(val value: Float) {
    VerySlow(0.55f),
    Slow(0.70f),
    Normal(0.90f),
}
