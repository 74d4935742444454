package com.zenvabex.accessibility.document

/**
 * Wall-clock time, not monotonic: it jumps if the device clock changes.
 */
object SystemDocumentClock : DocumentClock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
