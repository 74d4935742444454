/*
 * Keeps activity finish callbacks in registration order under increasing ids. finishAll takes and
 * clears them under the lock, then runs each one outside it and swallows any failure. The
 * companion holds the shared instance.
 */
package com.zenvabex.accessibility.exit

import java.util.concurrent.atomic.AtomicLong

class WangNuniActivityRegistry {
    private val nextId = AtomicLong()
    private val finishCallbacks = linkedMapOf<Long, () -> Unit>()

    @Synchronized
    fun register(finish: () -> Unit): AutoCloseable {
        val id = nextId.incrementAndGet()
        finishCallbacks[id] = finish
        // Closing the handle after finishAll removes nothing, because the id is already gone.
        return AutoCloseable { unregister(id) }
    }

    fun finishAll() {
        val callbacks = synchronized(this) {
            finishCallbacks.values.toList().also { finishCallbacks.clear() }
        }
        // A failing callback must not keep the remaining ones from running.
        callbacks.forEach { finish ->
            runCatching(finish)
        }
    }

    @Synchronized
    private fun unregister(id: Long) {
        finishCallbacks.remove(id)
    }

    companion object {
        val instance = WangNuniActivityRegistry()
    }
}
