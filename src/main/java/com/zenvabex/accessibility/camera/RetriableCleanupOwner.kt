/*
 * Releases once: if releaseAction throws, complete stays false and the next release call retries.
 */
package com.zenvabex.accessibility.camera

internal class RetriableCleanupOwner(
    private val releaseAction: () -> Unit
) {
    private var complete = false

    @Synchronized
    fun release() {
        if (complete) return
        releaseAction()
        complete = true
    }
}
