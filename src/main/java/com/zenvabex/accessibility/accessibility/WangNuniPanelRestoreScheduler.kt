/*
 * Schedules an action after a delay and returns a closeable handle for it.
 */
package com.zenvabex.accessibility.accessibility

fun interface WangNuniPanelRestoreScheduler {
    fun schedule(delayMillis: Long, action: () -> Unit): AutoCloseable
}
