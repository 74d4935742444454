/*
 * The cancel handle that FloatingPanelIdleCollapseScheduler.schedule returns.
 */
package com.zenvabex.accessibility.accessibility

fun interface FloatingPanelIdleCollapseTask {
    fun cancel()
}
