/*
 * One-shot completion signal. Listeners added before complete run once when it fires, later ones
 * run at once, and repeated complete calls do nothing.
 */
package com.zenvabex.accessibility.readaloud

internal class TouchReadCloseCompletion {
    private val lock = Any()

    @Volatile
    var isCompleted: Boolean = false
        private set

    private val listeners = mutableListOf<() -> Unit>()

    fun onComplete(listener: () -> Unit) {
        val shouldRunNow = synchronized(lock) {
            if (isCompleted) {
                true
            } else {
                listeners += listener
                false
            }
        }
        if (shouldRunNow) {
            safelyNotify(listener)
        }
    }

    internal fun complete() {
        val pending = synchronized(lock) {
            if (isCompleted) return
            isCompleted = true
            listeners.toList().also { listeners.clear() }
        }
        // Listeners run outside the lock, and runCatching swallows any listener exception so the
        // remaining ones still run.
        pending.forEach(::safelyNotify)
    }

    private fun safelyNotify(listener: () -> Unit) {
        runCatching { listener() }
    }
}
