/*
 * Keeps touch-read availability in sync. start registers a signal callback that recomputes the
 * unavailable reason and applies it, and applies it once right away. refresh does nothing before
 * start or after close.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.TouchReadUnavailableReason

internal class WangNuniTouchReadAvailabilityOwner(
    private val currentReason: () -> TouchReadUnavailableReason?,
    private val applyAvailability: (TouchReadUnavailableReason?) -> Unit,
    private val registerSignals: (() -> Unit) -> AutoCloseable,
) : AutoCloseable {
    private var registration: AutoCloseable? = null

    fun start() {
        if (registration != null) return
        try {
            registration = registerSignals { refresh() }
            refresh()
        } catch (_: RuntimeException) {
            applyAvailability(TouchReadUnavailableReason.ServiceUnavailable)
        }
    }

    fun refresh() {
        if (registration != null) applyAvailability(currentReason())
    }

    override fun close() {
        // The field is cleared before close runs, so even a failing close leaves the owner stopped
        // and able to start again.
        val current = registration.also { registration = null }
        try {
            current?.close()
        } catch (_: Exception) {
        }
    }
}
