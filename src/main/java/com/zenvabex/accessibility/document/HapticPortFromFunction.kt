/*
 * Adapts a no-argument lambda to DocumentCaptureHapticPort, running it once per guidance pulse.
 */
package com.zenvabex.accessibility.document

internal class HapticPortFromFunction(private val action: () -> Unit) : DocumentCaptureHapticPort {
    override fun performShortGuidancePulse() {
        action()
    }
}
