package com.zenvabex.accessibility.document

private class HapticPortFromFunction(private val action: () -> Unit) : DocumentCaptureHapticPort {
    /**
     * Each pulse request invokes the wrapped action directly, with no throttling.
     */
    override fun performShortGuidancePulse() {
        action()
    }
}
