/*
 * Maps touch-read haptic events to short or long pulses on a TouchReadViewHaptics. It ignores the
 * boolean those calls return and passes Success to every callback, whether or not a pulse fired.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.TouchReadHapticPort
import com.zenvabex.accessibility.readaloud.TouchReadOperationResult

class AndroidTouchReadHaptic(
    private val feedback: TouchReadViewHaptics,
) : TouchReadHapticPort {
    override fun selectionStarted(onComplete: (TouchReadOperationResult) -> Unit) {
        shortPulse(onComplete)
    }

    override fun selectionSucceeded(onComplete: (TouchReadOperationResult) -> Unit) {
        // A successful selection gives two short pulses: this one and the one in shortPulse.
        feedback.performShortHaptic()
        shortPulse(onComplete)
    }

    override fun failed(onComplete: (TouchReadOperationResult) -> Unit) {
        feedback.performLongHaptic()
        onComplete(TouchReadOperationResult.Success)
    }

    override fun stopped(onComplete: (TouchReadOperationResult) -> Unit) =
        shortPulse(onComplete)

    private fun shortPulse(onComplete: (TouchReadOperationResult) -> Unit) {
        feedback.performShortHaptic()
        onComplete(TouchReadOperationResult.Success)
    }
}
