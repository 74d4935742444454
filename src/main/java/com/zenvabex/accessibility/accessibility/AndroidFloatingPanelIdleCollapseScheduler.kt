/*
 * Posts an idle-collapse action on a Handler, which is the main looper's by default, after the
 * given delay, and returns a task that removes it.
 */
package com.zenvabex.accessibility.accessibility

import android.os.Handler
import android.os.Looper

class AndroidFloatingPanelIdleCollapseScheduler(
    private val handler: Handler = Handler(Looper.getMainLooper())
) : FloatingPanelIdleCollapseScheduler {

    override fun schedule(
        delayMillis: Long,
        action: () -> Unit
    ): FloatingPanelIdleCollapseTask {
        val runnable = Runnable(action)
        handler.postDelayed(runnable, delayMillis)
        // Cancelling works only because the same Runnable instance that was posted is passed to
        // removeCallbacks.
        return FloatingPanelIdleCollapseTask { handler.removeCallbacks(runnable) }
    }
}
