package com.zenvabex.accessibility.accessibility

/** Hands a callback off for execution and reports whether it was accepted. */
internal fun interface TouchReadCallbackDispatcher {
    /**
     * Rejected means the callback was not accepted for execution.
     */
    fun dispatch(callback: () -> Unit): TouchReadDispatchResult
}
