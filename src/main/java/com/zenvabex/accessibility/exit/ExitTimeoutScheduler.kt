/*
 * Schedules a delayed action; closing the returned handle cancels it.
 */
package com.zenvabex.accessibility.exit

fun interface ExitTimeoutScheduler {
    fun schedule(
        delayMillis: Long,
        action: () -> Unit,
    ): AutoCloseable
}
