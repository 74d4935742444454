/*
 * Keeps the current job under a lock, and once cancel has run, the slot stays cancelled for good.
 */
package com.zenvabex.accessibility.document

/** Holds at most one attempt and closes the submit-after-cancel race. */
class OcrJobSlot {
    private var active: CancellableDocumentJob? = null
    private var cancelled = false
    private val lock = Any()

    fun install(job: CancellableDocumentJob) {
        val cancelImmediately = synchronized(lock) {
            if (cancelled) true else { active = job; false }
        }
        // A job installed after cancel is handed to cancelSafely at once, outside the lock.
        if (cancelImmediately) cancelSafely(job)
    }

    fun cancel() {
        val current = synchronized(lock) {
            // A repeat call returns early, so only the first call reaches cancelSafely.
            if (cancelled) return
            cancelled = true
            active.also { active = null }
        }
        cancelSafely(current)
    }
}
