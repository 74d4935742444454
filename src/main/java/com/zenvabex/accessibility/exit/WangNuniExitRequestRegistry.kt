/*
 * Keeps a process-wide set of exit handlers, and requestExit asks them one at a time until one
 * returns something other than Unavailable. Closing a registration removes its handler, then
 * blocks until calls already running in that handler finish. Handlers run outside the registry
 * lock, so they can register or close registrations while they run.
 */
package com.zenvabex.accessibility.exit

import androidx.annotation.VisibleForTesting
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object WangNuniExitRequestRegistry {
    private val nextId = AtomicLong()
    private val handlers = LinkedHashMap<Long, Handler>()

    @VisibleForTesting
    internal var beforeHandlerAcquireForTest: (() -> Unit)? = null

    @Synchronized
    fun register(
        priority: Int = 0,
        requestExit: () -> ExitRequestResult,
    ): AutoCloseable =
        nextId.incrementAndGet().let { id ->
            val handler = Handler(priority, requestExit)
            handlers[id] = handler
            AutoCloseable { closeRegistration(id, handler) }
        }

    fun requestExit(): ExitRequestResult {
        val orderedHandlers =
            synchronized(this) {
                // Higher priority goes first, and among equal priorities the later registration
                // goes first: priorities 1, 1, 0 with ids 1, 2, 3 run in the order 2, 1, 3.
                handlers.entries
                    .sortedWith(
                        compareByDescending<Map.Entry<Long, Handler>> { it.value.priority }
                            .thenByDescending { it.key },
                    )
                    .map { it.value }
            }
        // Walks a snapshot without the lock, so a handler closed after the snapshot was taken
        // answers Unavailable through invokeIfActive and is skipped.
        orderedHandlers.forEach { handler ->
            beforeHandlerAcquireForTest?.invoke()
            val result =
                runCatching { handler.invokeIfActive() }
                    .getOrElse { ExitRequestResult.Unavailable }
            if (result != ExitRequestResult.Unavailable) return result
        }
        return ExitRequestResult.Unavailable
    }

    private fun closeRegistration(
        id: Long,
        handler: Handler,
    ) = synchronized(this) {
        // Removes the entry only if it still maps to this closing registration's handler.
        if (handlers[id] === handler) {
            handlers.remove(id)
        }
    }.also {
        handler.closeAndAwaitInvocations()
    }

    private class Handler(
        val priority: Int,
        private val requestExit: () -> ExitRequestResult,
    ) {
        private val lock = ReentrantLock()
        private val drained = lock.newCondition()
        private var inFlight = 0
        private var active = true
        private val invokingThreads = mutableSetOf<Thread>()

        fun invokeIfActive(): ExitRequestResult {
            val thread = Thread.currentThread()
            lock.withLock {
                if (!active) return ExitRequestResult.Unavailable
                inFlight += 1
                invokingThreads.add(thread)
            }
            return try {
                requestExit()
            } finally {
                lock.withLock {
                    invokingThreads.remove(thread)
                    inFlight -= 1
                    drained.signalAll()
                }
            }
        }

        fun closeAndAwaitInvocations() {
            val thread = Thread.currentThread()
            lock.withLock {
                active = false
                // When the closing thread is itself inside this handler, it does not wait, because
                // its own call could never finish while it waits.
                while (inFlight > 0 && thread !in invokingThreads) drained.await()
            }
        }
    }
}
