/*
 * Abstracts the stop and shutdown calls that AndroidTtsEngine makes while shutting down.
 */
package com.zenvabex.accessibility.tts

internal interface AndroidTtsShutdownPlatform {
    fun stop()

    fun shutdown()
}
