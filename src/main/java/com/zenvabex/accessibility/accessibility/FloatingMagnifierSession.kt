/*
 * Keeps at most one active FloatingMagnifierHandle: start releases any different previous handle
 * before showing the new one, and stop releases and forgets it.
 */
package com.zenvabex.accessibility.accessibility

internal class FloatingMagnifierSession {
    private var handle: FloatingMagnifierHandle? = null

    fun start(newHandle: FloatingMagnifierHandle) {
        if (handle === newHandle) return
        handle?.release()
        handle = newHandle
        newHandle.show()
    }

    fun stop() {
        val current = handle ?: return
        handle = null
        current.release()
    }
}
