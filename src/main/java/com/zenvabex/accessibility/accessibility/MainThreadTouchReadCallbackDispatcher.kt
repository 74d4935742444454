/*
 * Runs touch-read callbacks on the main thread by posting them to a Handler bound to the main
 * looper.
 */
package com.zenvabex.accessibility.accessibility

import android.os.Handler
import android.os.Looper

internal class MainThreadTouchReadCallbackDispatcher : TouchReadCallbackDispatcher {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Handler.post returns false when the message cannot be queued, for example while the looper
     * is quitting; that case is reported as Rejected instead of being thrown.
     */
    override fun dispatch(callback: () -> Unit): TouchReadDispatchResult =
        if (handler.post { callback() }) {
            TouchReadDispatchResult.Scheduled
        } else {
            TouchReadDispatchResult.Rejected
        }
}
