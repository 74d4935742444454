/*
 * Functional interface whose cancel reports an optional operation result to its callback.
 */
package com.zenvabex.accessibility.readaloud

internal fun interface TouchReadTimer {
    fun cancel(onComplete: (TouchReadOperationResult?) -> Unit)
}
