/*
 * Holds at most one pending capture request in memory, keyed by an increasing id, so that another
 * component can claim it later by that id. Registering a new request fails the previous one, take
 * claims a request without calling it, fail claims it and calls it with a result, and deliver
 * calls a request that was already claimed. The lock guards every read and write of pending.
 */
package com.zenvabex.accessibility.screenread

import java.util.concurrent.atomic.AtomicLong

/** In-memory hand-off of a single pending capture request. */
object LegacyProjectionBroker {
    const val EXTRA_REQUEST_ID: String = "screen_read_request_id"

    data class Pending(
        val id: Long,
        val region: PhysicalScreenRect,
        val callback: (ScreenCaptureResult) -> Unit,
    )

    private val nextId = AtomicLong()
    private val lock = Any()
    private var pending: Pending? = null

    fun register(
        region: PhysicalScreenRect,
        callback: (ScreenCaptureResult) -> Unit,
    ): Long = synchronized(lock) {
        val previous = pending
        // The replaced request's callback runs while the lock is held.
        previous?.callback?.let { safely(it, ScreenCaptureResult.Failed) }
        // Ids start at 1, so 0 never matches a registered request, which cancel relies on.
        nextId.incrementAndGet().also { id ->
            pending = Pending(id, region, callback)
        }
    }

    fun take(id: Long): Pending? = synchronized(lock) {
        // A mismatched id returns null and leaves the newer pending request in place.
        pending?.takeIf { it.id == id }?.also { pending = null }
    }

    fun fail(
        id: Long,
        result: ScreenCaptureResult,
    ) {
        // The callback is taken under the lock but invoked after the lock is released.
        val callback = synchronized(lock) {
            pending?.takeIf { it.id == id }?.also { pending = null }?.callback
        }
        callback?.let { safely(it, result) }
    }

    /** Fails the pending request with the given id, if any; an id of 0 is ignored. */
    fun cancel(id: Long) {
        if (id != 0L) fail(id, ScreenCaptureResult.Failed)
    }

    fun deliver(
        pending: Pending,
        result: ScreenCaptureResult,
    ) = safely(pending.callback, result)

    private fun safely(
        callback: (ScreenCaptureResult) -> Unit,
        result: ScreenCaptureResult,
    ) {
        try {
            callback(result)
        } catch (_: RuntimeException) {
            // Callback failures are ignored.
        }
    }
}
