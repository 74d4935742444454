/*
 * Schedules touch-read actions on a Handler and reports through onScheduled whether posting
 * worked. On success it hands back a timer that can cancel the pending action.
 */
package com.zenvabex.accessibility.accessibility

import android.os.Handler
import android.os.Looper
import com.zenvabex.accessibility.readaloud.TouchReadClock
import com.zenvabex.accessibility.readaloud.TouchReadOperationResult
import com.zenvabex.accessibility.readaloud.TouchReadScheduleResult
import com.zenvabex.accessibility.readaloud.TouchReadTimer

internal class AndroidTouchReadClock(
    private val handler: Handler = Handler(Looper.getMainLooper())
) : TouchReadClock {
    override fun schedule(
        delayMillis: Long,
        action: () -> Unit,
        onScheduled: (TouchReadScheduleResult) -> Unit
    ) {
        val runnable = Runnable(action)
        // postDelayed returns false when the looper is quitting. The action would then never run,
        // so Failed is reported and no timer is created.
        if (!handler.postDelayed(runnable, delayMillis)) {
            onScheduled(TouchReadScheduleResult.Failed)
            return
        }
        onScheduled(
            TouchReadScheduleResult.Scheduled(
                timer = TouchReadTimer { onCancelled ->
                    handler.removeCallbacks(runnable)
                    // Success is reported even if the runnable already ran, because
                    // removeCallbacks then does nothing.
                    onCancelled(TouchReadOperationResult.Success)
                }
            )
        )
    }
}
