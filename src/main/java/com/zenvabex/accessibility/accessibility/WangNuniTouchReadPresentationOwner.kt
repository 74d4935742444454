package com.zenvabex.accessibility.accessibility

/** Holds the one live touch-read presentation registration; a new one cancels the old. */
internal class WangNuniTouchReadPresentationOwner : AutoCloseable {
    private var registration: TouchReadPresentationRegistration? = null

    fun replace(next: TouchReadPresentationRegistration) {
        val previous = registration
        registration = next
        previous?.cancel()
    }

    override fun close() {
        val current = registration
        registration = null
        current?.cancel()
    }
}
