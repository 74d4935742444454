/*
 * Runs an action after a delay and returns a handle that cancels it.
 */
package com.zenvabex.accessibility.accessibility

fun interface FloatingPanelIdleCollapseScheduler {
    fun schedule(
        delayMillis: Long,
        action: () -> Unit,
    ): FloatingPanelIdleCollapseTask
}
