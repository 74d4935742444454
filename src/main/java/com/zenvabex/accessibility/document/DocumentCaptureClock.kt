/*
 * Clock that supplies elapsed real-time milliseconds for capture timing.
 */
package com.zenvabex.accessibility.document

fun interface DocumentCaptureClock {
    fun elapsedRealtimeMillis(): Long
}
