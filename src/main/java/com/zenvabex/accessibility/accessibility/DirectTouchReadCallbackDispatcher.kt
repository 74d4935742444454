/*
 * Runs the callback synchronously on the caller's thread, then reports Scheduled.
 */
package com.zenvabex.accessibility.accessibility

internal object DirectTouchReadCallbackDispatcher : TouchReadCallbackDispatcher {
    override fun dispatch(callback: () -> Unit): TouchReadDispatchResult {
        callback()
        return TouchReadDispatchResult.Scheduled
    }
}
