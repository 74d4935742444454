/*
 * Runs submitted actions one at a time, in submission order, on the thread of whichever caller
 * found the queue idle. That caller keeps draining until the queue is empty, which includes
 * actions queued meanwhile by other threads or by the running actions themselves.
 */
package com.zenvabex.accessibility.readaloud

import java.util.ArrayDeque

internal class TouchReadSerialExecutor {
    private val lock = Any()
    private val actions = ArrayDeque<() -> Unit>()
    private var draining = false

    fun execute(action: () -> Unit) {
        // Only the caller that finds the queue idle drains it; others just enqueue.
        val startDrain = synchronized(lock) {
            actions.addLast(action)
            if (draining) {
                false
            } else {
                draining = true
                true
            }
        }
        if (!startDrain) return

        while (true) {
            val next = synchronized(lock) {
                if (actions.isEmpty()) {
                    draining = false
                    return
                }
                actions.removeFirst()
            }
            // A throwing action is swallowed here, so the actions queued after it still run.
            runCatching(next)
        }
    }
}
