package com.zenvabex.accessibility.accessibility

/**
 * Registers the touch-exploration and device-state signals together. If the second registration
 * throws, the first is undone before the error goes on; closing unregisters what was registered,
 * once.
 */
internal class WangNuniTouchReadSignalRegistration(
    private val registerTouchExplorationSignal: () -> Boolean,
    private val unregisterTouchExplorationSignal: () -> Unit,
    private val registerDeviceStateSignal: () -> Unit,
    private val unregisterDeviceStateSignal: () -> Unit,
) {
    fun open(): AutoCloseable {
        // The manager reports whether the listener was added; one it refused needs no removal.
        val touchExplorationRegistered = registerTouchExplorationSignal()
        try {
            registerDeviceStateSignal()
        } catch (error: RuntimeException) {
            if (touchExplorationRegistered) unregisterTouchExplorationSignal()
            throw error
        }
        var open = true
        return AutoCloseable {
            if (open) {
                open = false
                try {
                    unregisterDeviceStateSignal()
                } finally {
                    if (touchExplorationRegistered) unregisterTouchExplorationSignal()
                }
            }
        }
    }
}
