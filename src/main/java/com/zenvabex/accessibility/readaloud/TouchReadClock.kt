/*
 * Runs an action after a delay, reporting the scheduling outcome via onScheduled.
 */
package com.zenvabex.accessibility.readaloud

internal interface TouchReadClock {
    fun schedule(
        delayMillis: Long,
        action: () -> Unit,
        onScheduled: (TouchReadScheduleResult) -> Unit,
    )
}
