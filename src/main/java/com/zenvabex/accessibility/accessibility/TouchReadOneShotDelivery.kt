package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.TouchReadResult
import java.util.concurrent.atomic.AtomicBoolean

/** Delivers one result at most once, even across concurrent callers. */
internal class TouchReadOneShotDelivery(
    private val callback: (TouchReadResult) -> Unit,
    private val result: TouchReadResult,
) {
    private val delivered = AtomicBoolean(false)

    fun deliver() {
        // compareAndSet lets exactly one caller through. Later calls do nothing, even if the first
        // callback threw.
        if (delivered.compareAndSet(false, true)) {
            callback(result)
        }
    }
}
