/*
 * Ranks speech sources; TouchRead and DocumentRead share rank 20.
 */
package com.zenvabex.accessibility.tts

enum class SpeechPriority(val rank: Int) {
    Guidance(0),
    Magnification(10),
    TouchRead(20),
    DocumentRead(20),
    Exit(100),
}
