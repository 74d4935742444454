/*
 * Adapts a TextToSpeech instance to AndroidTtsShutdownPlatform by forwarding stop and shutdown
 * straight to it.
 */
package com.zenvabex.accessibility.tts

import android.speech.tts.TextToSpeech

internal class TextToSpeechShutdownPlatform(
    private val engine: TextToSpeech,
) : AndroidTtsShutdownPlatform {
    override fun stop() {
        engine.stop()
    }

    override fun shutdown() {
        engine.shutdown()
    }
}
