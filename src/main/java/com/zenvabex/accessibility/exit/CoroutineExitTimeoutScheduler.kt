/*
 * Runs an action after a delay in the given coroutine scope; closing the returned handle cancels
 * the job.
 */
package com.zenvabex.accessibility.exit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CoroutineExitTimeoutScheduler(
    private val scope: CoroutineScope,
) : ExitTimeoutScheduler {
    override fun schedule(
        delayMillis: Long,
        action: () -> Unit,
    ): AutoCloseable {
        val job = scope.launch {
            delay(delayMillis)
            action()
        }
        // Closing after the action has run has no effect.
        return AutoCloseable { job.cancel() }
    }
}
