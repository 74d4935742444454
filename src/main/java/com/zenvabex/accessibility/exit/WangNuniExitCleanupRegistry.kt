/*
 * Keeps exit cleanup callbacks in registration order under increasing ids. Releasing takes and
 * clears them under the lock and runs them outside it, so each registration runs at most once. The
 * handle returned by register removes that one entry.
 */
package com.zenvabex.accessibility.exit

import java.util.concurrent.atomic.AtomicLong

class WangNuniExitCleanupRegistry : ExitScreenCleanup {
    private val nextId = AtomicLong()
    private val cleanups = linkedMapOf<Long, () -> Unit>()

    @Synchronized
    fun register(cleanup: () -> Unit): AutoCloseable {
        val id = nextId.incrementAndGet()
        cleanups[id] = cleanup
        return AutoCloseable { unregister(id) }
    }

    override fun releaseRegisteredWork() {
        val cleanupCallbacks = synchronized(this) {
            cleanups.values.toList().also { cleanups.clear() }
        }
        // Run every cleanup, then rethrow the first failure with later ones suppressed.
        var firstFailure: Throwable? = null
        cleanupCallbacks.forEach { cleanup ->
            runCatching(cleanup).onFailure { failure ->
                val currentFailure = firstFailure
                if (currentFailure == null) {
                    firstFailure = failure
                } else if (currentFailure !== failure) {
                    currentFailure.addSuppressed(failure)
                }
            }
        }
        // For example, if the second and third callbacks fail, the second is thrown with the third
        // suppressed.
        firstFailure?.let { throw it }
    }

    @Synchronized
    private fun unregister(id: Long) {
        cleanups.remove(id)
    }

    companion object {
        val instance = WangNuniExitCleanupRegistry()
    }
}
