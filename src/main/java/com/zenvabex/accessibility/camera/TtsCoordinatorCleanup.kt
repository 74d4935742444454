/*
 * Adapts a TTS coordinator into a no-argument function that closes it when invoked.
 */
package com.zenvabex.accessibility.camera

import com.zenvabex.accessibility.tts.TtsCoordinator

internal class TtsCoordinatorCleanup(
    private val receiver: TtsCoordinator,
) : () -> Unit {
        override fun invoke() = receiver.close()
}
