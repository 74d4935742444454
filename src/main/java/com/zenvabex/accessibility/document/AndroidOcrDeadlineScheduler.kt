/*
 * Runs delayed callbacks on a Handler, which uses the main looper by default, and returns a job
 * that cancels them. The runnable and cancel share one AtomicBoolean, so the callback runs at most
 * once and cannot run after cancel has taken the flag.
 */
package com.zenvabex.accessibility.document

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

internal class AndroidOcrDeadlineScheduler(
    private val handler: Handler = Handler(Looper.getMainLooper()),
) : OcrDeadlineScheduler {
    override fun schedule(
        delayMillis: Long,
        callback: () -> Unit,
    ): CancellableDocumentJob {
        val active = AtomicBoolean(true)
        val runnable = Runnable {
            // Whichever of firing or cancel flips the flag first wins. A cancel after the callback
            // has run does nothing.
            if (active.compareAndSet(true, false)) {
                callback()
            }
        }
        handler.postDelayed(runnable, delayMillis)
        return object : CancellableDocumentJob {
            override fun cancel() {
                if (active.compareAndSet(true, false)) {
                    handler.removeCallbacks(runnable)
                }
            }
        }
    }
}
