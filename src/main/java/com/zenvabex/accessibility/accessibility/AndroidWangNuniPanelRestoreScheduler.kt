/*
 * Posts a panel-restore action on the given Handler after a delay; closing the returned
 * AutoCloseable removes that pending runnable.
 */
package com.zenvabex.accessibility.accessibility

import android.os.Handler

internal class AndroidWangNuniPanelRestoreScheduler(private val handler: Handler) :
    WangNuniPanelRestoreScheduler {
    override fun schedule(delayMillis: Long, action: () -> Unit): AutoCloseable {
        val runnable = Runnable(action)
        handler.postDelayed(runnable, delayMillis)
        return AutoCloseable { handler.removeCallbacks(runnable) }
    }
}
