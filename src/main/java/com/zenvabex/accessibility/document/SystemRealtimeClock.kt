/*
 * Supplies capture timing from SystemClock.elapsedRealtime: milliseconds since boot, counting deep
 * sleep.
 */
package com.zenvabex.accessibility.document

import android.os.SystemClock

object SystemRealtimeClock : DocumentCaptureClock {
    override fun elapsedRealtimeMillis(): Long = SystemClock.elapsedRealtime()
}
